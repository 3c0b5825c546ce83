/*
 * Supplies the declaration report field definitions for the annual draft, fetched by version
 * through the declare service, and sets four ratio cells to four decimal places. Every other field
 * definition is passed through unchanged into a new map.
 */
package kd.taxc.tccit.business.formulaplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportentityfields.service.DeclareReportEntityService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.enums.DeclareServiceV3Enum;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class QysdsnbDraftEntityServiceImpl implements DeclareReportEntityService {

	/**
	 * Cell keys, in the form table#column, whose format and scale are changed to four decimals.
	 */
	private static final List<String> RATIO_CELLKEY = new ArrayList(
			Arrays.asList("tccit_advert_script_002_02#tccit_advert_script_money", "tccit_dg_b105021_sum_10#tccit_dg_b105021_sum_money",
					"tccit_ywzdf_tz_summary_003_02#tccit_ywzdf_tz_summary_amount", "tccit_b105014_3_summary_kcbl#tccit_b105014_3_summary_amount"));

	@Override
	public Map<String, EntityField> getBusinessEntityFields(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
		Map<String, EntityField> typeMap = (Map) DeclareServiceV3Enum.getMethod(DeclareServiceV3Enum.GET_FIELDS_TYPE_SHOW_BY_VERSION, requestModel, null);
		Map<String, EntityField> newTypeMap = new HashMap<>();
		// A null or empty type map yields an empty result map rather than null.
		if (EmptyCheckUtils.isNotEmpty(typeMap)) {
			for (Map.Entry<String, EntityField> entry : typeMap.entrySet()) {
				String key = entry.getKey();
				EntityField entityField = entry.getValue();
				if (RATIO_CELLKEY.contains(key)) {
					// Format and scale are set on a clone, so the fetched definition object itself
					// is left as it was.
					EntityField entityField1 = (EntityField) entityField.clone();
					entityField1.setFormatStr("#0.0000");
					entityField1.setScale(4);
					newTypeMap.put(key, entityField1);
				} else {
					newTypeMap.put(key, entityField);
				}
			}
		}
		return newTypeMap;
	}
}
