/*
 * Supplies the prior-period cumulative profit figure, under key "13", that seasonal summary
 * initialization reads. It derives the previous period end from the period start. When that end
 * falls in the prior year, it returns zero. Otherwise it adds the seasonal calculation detail
 * amounts to the entry totals of the CITRTA template query for that period end.
 */
package kd.taxc.tccit.business.extpoint.impl;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.tccit.extpoint.ISeasonalCalcSummaryPageExtService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.SjjtDraftTypeEnum;

/**
 * 季报初始化数据
 *
 */
public class DefaultSeasonCalcSummaryPageImpl implements ISeasonalCalcSummaryPageExtService {

	/**
	 * 获取季度初始化数据，手工录入的各季度 累计利润总额
	 */
	@Override
	public Map<String, BigDecimal> getsjSdse(Long orgId, Date skssqq, Date skssqz,Map<String, Object> customParams) {
		Map<String, BigDecimal> result = new HashMap<>();
		//一季度不请求
		QFilter orgFilter = new QFilter("org", "=", orgId);
		// The previous period end is the day before the start, truncated to a whole day so the
		// equality filter on skssqz can match stored period ends.
		Date lastskssqz = DateUtils.trunc(DateUtils.addDay(skssqq,  - 1));
		// A start on the first day of a year puts the day before in the prior year, so there is no
		// earlier period in the same year and zero is returned without querying.
		if(DateUtils.getYearOfDate(skssqq) != DateUtils.getYearOfDate(lastskssqz)){
			result.put("13", BigDecimal.ZERO);
			return result;
		}
		QFilter skssqzFilter = new QFilter("skssqz", "=", lastskssqz);
		// 从季度清算计算表获取
		//13  季度 会计利润总额（13=10+11+12）
		QFilter itemtypeFilter = new QFilter("itemtype", "in", Lists.newArrayList("13","15"));
		QFilter typeFilter = new QFilter("type", "=", "1");
		QFilter[] qFilters = {orgFilter, skssqzFilter,typeFilter, itemtypeFilter};
		DynamicObjectCollection list1 = QueryServiceHelper.query(
				SjjtDraftTypeEnum.SEASONAL_CALC_DET.getNumber(),"sumamount",qFilters);
		// 季度cit002表 地点列 分别输入 会计利润总额
		QFilter templatetypeFilter = new QFilter("templatetype", "=", "CITRTA");
		QFilter[] qFilters1 = {orgFilter, skssqzFilter,templatetypeFilter};
		DynamicObjectCollection list2 = QueryServiceHelper.query(
				"tccit_citrta_query","entryentity.btsehj as totalamount",qFilters1);
		BigDecimal btse = BigDecimal.ZERO;
		BigDecimal btse2 = BigDecimal.ZERO;
		// Both parts start at zero, so an empty query leaves its part at zero. For example, detail
		// amounts summing to 100 and template totals summing to 50 give 150 under key "13".
		if (!CollectionUtils.isEmpty(list1)) {
			btse = list1.stream().map(s -> s.getBigDecimal("sumamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		if (!CollectionUtils.isEmpty(list2)) {
			btse2 = list2.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		}
		BigDecimal sum = btse.add(btse2);
		result.put("13", sum);
		return result;
	}
	
}
