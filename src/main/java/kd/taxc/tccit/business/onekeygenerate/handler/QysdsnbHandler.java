/*
 * Handles the annual corporate income tax one-key run by supplying a fixed engine list and a
 * status equal to the number of annual tax steps.
 */
package kd.taxc.tccit.business.onekeygenerate.handler;

import java.util.ArrayList;
import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.formplugin.policy.TccitPolicyPlugin;

/**
 * description: 企业所得税年报逻辑处理
 */
public class QysdsnbHandler extends AbstractEngineHandler {

	@Override
	public List<IEngine> getEngineList(EngineModel engineModel) {
		return engineList;
	}
	/**
	 * The list is built once when the class loads and shared by every call. It holds the year
	 * accumulation engine, then the summary calculation engines, then the policy plugin, in that
	 * order.
	 */
	private static final List<IEngine> engineList = new ArrayList<IEngine>() {
		{
			add(YearAccEngine.oneKey());
			addAll(new CalcSummery().getEngines());
			add(new TccitPolicyPlugin());
		}
	};

	@Override
	protected String getStatus() {
		int size = TaxStepsConstant.getTccitYear().size();
		return String.valueOf(size);
	}
}
