/*
 * Declares the hooks a year-summary plugin can implement, each with an empty default so
 * implementers override only what they need; CalcSummery casts plugins to this type and calls
 * calcSummery on them.
 */
package kd.taxc.tccit.business.calc;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.tccit.common.dto.DraftProperties;

import org.apache.commons.compress.utils.Lists;

public interface Observer {

	default void calcSummery(Map<String, Object> customParams) {};
	
	default DynamicObjectCollection calcSummaryResult(Map<String,Object> customParams){return new DynamicObjectCollection();}
	
	default String getPolicyConfirmKey() {return "";}
	
	default List<DraftProperties> getDraftProperties(){return Lists.newArrayList();}
}
