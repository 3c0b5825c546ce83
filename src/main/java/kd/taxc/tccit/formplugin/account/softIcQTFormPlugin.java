/*
 * Builds the other-information summary for software and integrated-circuit enterprises and clears
 * it per period. calcSummaryResult reads the indicator entry rows of the org's records whose year
 * falls in the calendar year of skssqq, and turns each into an unsaved, numbered summary row.
 * deleteData removes the org's saved summaries for the exact period.
 */
package kd.taxc.tccit.formplugin.account;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;

/**
 * 软件和集成电路企业 其他信息的汇总取值规则插件
 *
 */
public class softIcQTFormPlugin extends AbstractEngine implements Observer {
	
	public static final String ORGID = "orgid";
	public static final String SKSSQQ = "skssqq";
	public static final String SKSSQZ = "skssqz";
	
	/**
	 * 清除同一期间的数据
	 */
	private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
		//精准期间清除
		QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgid);
		// Both period bounds must match exactly, so a summary of an overlapping but different
		// period is kept.
		QFilter dateFilter = new QFilter(SKSSQQ, QCP.equals, skssqq).and(new QFilter(SKSSQZ, QCP.equals, skssqz));
		//清除数据
		DeleteServiceHelper.delete("tccit_soft_ic_qt_summary",new QFilter[]{orgFilter, dateFilter});
	}
	
	/**
	 * 删除本期汇总数据
	 *
	 * @param model
	 */
	@Override
	public void deleteData(EngineModel model) {
		// The org and period come from the engine model, with the dates parsed by stringToDate2.
		clearCurrentPeriod(Long.valueOf(Long.parseLong(model.getOrgId())),DateUtils.stringToDate2(model.getStartDate()), DateUtils.stringToDate2(model.getEndDate()));
	}

	private DynamicObjectCollection getCalSumResult(Map<String, Object> customParams) {
		Long orgid = Long.parseLong((String) customParams.get(ORGID));
		Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
		DateUtils.stringToDate((String) customParams.get(SKSSQZ));
		QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
		// The year field is matched against the whole calendar year containing skssqq.
		QFilter yearFilter = new QFilter("year", QCP.large_equals, DateUtils.getFirstDateOfYear(skssqq))
				.and(new QFilter("year", QCP.less_equals, DateUtils.getLastDateOfYear1(skssqq)));

		DynamicObjectCollection sum = new DynamicObjectCollection();
		// Item numbers start at 1 and follow the query order. When no record matches, the result
		// is an empty collection rather than null.
		int itemNo = 1;
		// 取出页面关联的数据
		DynamicObjectCollection reduceCollect = QueryServiceHelper.query("tccit_soft_ic_qyyh",
                "entryentity.zbname as zbname,entryentity.zbz as zbz",
                new QFilter[]{orgFilter, yearFilter},
                null);
		for (DynamicObject reduce : reduceCollect) {
			DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tccit_soft_ic_qt_summary");
			dyo.set("itemno", itemNo++);
			dyo.set("zbname", reduce.getString("zbname"));
			// The indicator value zbz is carried into jesl unchanged.
			dyo.set("jesl", reduce.getBigDecimal("zbz"));
			sum.add(dyo);
		}

		return sum;

	}

	/**
	 * 查询页面返还结果
	 */
	@Override
	public DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
		return getCalSumResult(customParams);
	}
}
