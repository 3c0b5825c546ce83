/*
 * Builds the accounting-profit summary rows of a seasonal draft, one row for each entry in CELLS.
 * doSetDraftData walks the cells in a fixed order and stores the current cell in the model's
 * custom data, which getRules reads to narrow the rules. It takes prior-period figures from the
 * previous period's stored rows. Mapped cells get their current amount from rule source data plus
 * adjustment amounts, while item12, item18 and profit are computed by formulas over amounts
 * gathered earlier. New summary rows and the source accounting rows are appended to lists owned by
 * the caller.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.TaxPayService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 会计利润数据采集
 *
 */
@Order(1)
public class AccountingProfitEngine extends AbstractSeasonalDraftEngine {
	/**
	 * Maps draft cell keys to rule item numbers. The LinkedHashMap keeps insertion order, which
	 * fixes the order in which the cells are processed.
	 */
	private static final Map<String,String> CELL_TYPES_MAP = new LinkedHashMap<>();
	private static final List<String> CELLS;
	static {
		CELL_TYPES_MAP.put("income","011");
		CELL_TYPES_MAP.put("item2","0111");
		CELL_TYPES_MAP.put("item3","0112");
		CELL_TYPES_MAP.put("item4","0113");
		CELL_TYPES_MAP.put("jcost","012");
		CELL_TYPES_MAP.put("item6","01403");
		CELL_TYPES_MAP.put("item7","01404");
		CELL_TYPES_MAP.put("item8","01405");
		CELL_TYPES_MAP.put("item9","01406");
		CELL_TYPES_MAP.put("item10","01407");
		CELL_TYPES_MAP.put("item11","01408");
		CELL_TYPES_MAP.put("item12_1","0140901");
		CELL_TYPES_MAP.put("item12_2","0140902");
		CELL_TYPES_MAP.put("item13","01410");
		CELL_TYPES_MAP.put("item14","01411");
		CELL_TYPES_MAP.put("item15","01412");
		CELL_TYPES_MAP.put("item16","01413");
		CELL_TYPES_MAP.put("item17","01414");
		CELL_TYPES_MAP.put("item19","015");
		CELL_TYPES_MAP.put("item20","016");
		CELLS = new ArrayList<>(CELL_TYPES_MAP.keySet());
		// The formula cells are appended after all mapped cells, so every input to their formulas
		// already has an amount when they run. Example: profit needs item18, item19 and item20,
		// and all three come earlier in the list.
		CELLS.add("item12");
		CELLS.add("item18");
		CELLS.add("profit");
	}

	public static final String FORMULAITEM12 = "{item12_1}+{item12_2}";

	/**
	 * Items 6 to 10 are subtracted from income minus jcost, and item11 to item17 are added.
	 */
	public static final String FORMULAITEM18 ="{income}-{jcost}-{item6}-{item7}-{item8}-{item9}-{item10}"
			+ "+{item11}+{item12}+{item13}+{item14}+{item15}+{item16}+{item17}";

	public static final String FORMULAITEM21 = "{item18}+{item19}-{item20}";

	public AccountingProfitEngine(DraftEngineContext context) {
		super(context);
	}

	/**
	 * 获取科目规则对应草稿单据分录行次映射关系
	 * key: 草稿分录行次唯一编码
	 * value: 科目适用规则分录行次唯一编码
	 *
	 * @return 行次映射关系
	 */
	public Map<String, String> getAccountCellTypes() {
		return CELL_TYPES_MAP;
	}

	@Override
	public QFilter[] getOrgAndDateFilters(EngineModel model) {
		// Selects previous-period rows by exact match on org and period dates rather than by a
		// range.
		return getOrgAndDateEqualsFilters(model);
	}

	@Override
	public List<DynamicObject> getRules(EngineModel model) {
		String cellType = (String) model.getCustom().get("cellType");
		model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
		List<DynamicObject> ruleList = super.getRules(model);
		// Keeps only the rules whose item number equals the code of the current cell. For example,
		// cellType income keeps rules numbered 011. Only keys present in CELL_TYPES_MAP have a
		// code here.
		return ruleList.stream().filter(s -> CELL_TYPES_MAP.get(cellType).equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
	}

	@Override
	public String getAccountEntityType(EngineModel model) {
		return getDraftTypeObjectVo(model.getCustom()).getAccountingProfit().getDetail();
	}

	@Override
	public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
		return RuleEnginEntityTypeEnum.TCCIT_YJ_PROFITS_ACCDET;
	}

	@Override
	public String getSummaryEntityType(EngineModel model) {
		return getDraftTypeObjectVo(model.getCustom()).getAccountingProfit().getNumber();
	}

	@Override
	public String getSummaryDataMapKey() {
		// All three data-map keys are built from TaxpayEngine's simple name, giving keys such as
		// TaxpayEngine_summary.
		return TaxpayEngine.class.getSimpleName().concat("_summary");
	}

	@Override
	public String getAccountDataMapKey() {
		return TaxpayEngine.class.getSimpleName().concat("_account");
	}

	@Override
	public String getDelDataMapKey() {
		return TaxpayEngine.class.getSimpleName().concat("_del");
	}

	@Override
	public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
		String orgId = model.getOrgId();
		Date startDate = DateUtils.stringToDate(model.getStartDate());
		Date endDate = DateUtils.stringToDate(model.getEndDate());
		int month = DateUtils.getMonthOfDate(startDate);
		DynamicObject policy = (DynamicObject) model.getCustom().get("policy");
		// Purpose defaults to nssb. Together with the org, it decides whether the previous period
		// is one quarter or one month back.
		String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
		Boolean isAjflag = DeadlineService.getDeadline(orgId, draftPurpose);
		Map<String, List<DynamicObject>> lastPeriodSummaryMap = getLastPeriodSummaryMap(orgId, startDate, endDate, isAjflag, getSummaryEntityType(model));
		DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
		// Adjustment amounts of the profits and profits-bqlje kinds are loaded once for the whole
		// period. getAmount then filters them for each cell.
		DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate, Lists.newArrayList("profits", "profits-bqlje")), draftTypeVoObject);
		//各行次本期金额及本期累计金额存入Map，供公式行次计算
		Map<String, BigDecimal> amountMap = new HashMap<>(CELL_TYPES_MAP.size());
		// Holds cumulative amounts by cell, so the item18 and profit formulas can be applied to
		// cumulative figures as well as current ones.
		Map<String, BigDecimal> bqljeAmountMap = new HashMap<>(CELL_TYPES_MAP.size());
		for (String cellType : CELLS) {
			String type = CELL_TYPES_MAP.get(cellType);
			DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
			summary.set("org", orgId);
			summary.set("type", cellType);
			summary.set("skssqq", startDate);
			summary.set("skssqz", endDate);
			// Must be set before any rule lookup in this iteration, because getRules reads
			// cellType from the custom data.
			model.addCustom("cellType", cellType);
			//获取并填报上期数
			BigDecimal sqlje = doSetSqData(month, lastPeriodSummaryMap, cellType, summary);
			BigDecimal amount = BigDecimal.ZERO;
			BigDecimal bqlje = BigDecimal.ZERO;
			//汇总行次按公式计算，其余行次取会计数据与调整金额
			if ("item12".equals(cellType)) {
				// item12_1 and item12_2 already sit in amountMap at this point, so item12 becomes
				// their sum.
				getEachItemAmount(model,amountMap);
				amount = amountMap.get("item12");
				// Formula cells pass type profit2025 plus the cell key, for example
				// profit2025item12, on to getBqlje in place of a rule code.
				type = "profit2025"+cellType;
			}else if ("item18".equals(cellType)) {
				amount = getAmount2(amountMap);
				type = "profit2025"+cellType;
			} else if("profit".equals(cellType)){
				amount = CalculateService.calculateExpress(FORMULAITEM21, amountMap);
				type = "profit2025"+cellType;
			} else {
				List<DynamicObject> account = getRuleSourceData(model);
				// Source rows of mapped cells are handed back to the caller through
				// summaryAccountingList.
				summaryAccountingList.addAll(account);
				amount = getAmount(adjustAmounts, type, account);
			}
			amountMap.put(cellType,amount);
			summary.set("bqfse", amount);
			if ("item18".equals(cellType)) {
				// item18 and profit take their cumulative amounts from formulas over earlier
				// cumulative values. item12 instead goes through getBqlje with its own amount.
				bqlje = getAmount2(bqljeAmountMap);
			} else if("profit".equals(cellType)){
				bqlje = CalculateService.calculateExpress(FORMULAITEM21, bqljeAmountMap);
			} else {
				bqlje = TaxPayService.getBqlje(policy, type, amount, sqlje, draftPurpose);
			}
			bqljeAmountMap.put(cellType,bqlje);
			summary.set("bqlje", bqlje);
			LOGGER.info("会计利润2025，cellType：{}，bqfse： {}，bqlje： {}。", cellType, amount, bqlje);
			summaryList.add(summary);
		}
	}

	/**
	 * 计算第12行（item12_1与item12_2之和）
	 * @param model
	 * @param amountMap
	 * @return
	 */
	public Map<String, BigDecimal> getEachItemAmount(EngineModel model,Map<String, BigDecimal> amountMap) {

		BigDecimal amount1 = CalculateService.calculateExpress(FORMULAITEM12, amountMap);
		amountMap.put("item12",amount1);
		return amountMap;
	}

	//其他行次,通过调整金额汇总详情表(调整金额取值)+会计溯源数据汇总求和得出
	private BigDecimal getAmount(DynamicObject[] adjustAmounts, String type, List<DynamicObject> account) {
		// Matches an item number exactly or with a trailing underscore. For example, type 0111
		// matches 0111 and 0111_ but not 01110.
		DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type) || s.getString("itemnumber").equals(type + "_")).collect(Collectors.toCollection(DynamicObjectCollection::new));
		BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
		BigDecimal amount = sumAccountingAmount(account).add(adjustAmount);
		return amount;
	}

	private BigDecimal getAmount2(Map<String, BigDecimal> amountMap) {
		return CalculateService.calculateExpress(FORMULAITEM18, amountMap);
	}

	/**
	 * 填充上期数
	 *
	 * @param month               当前月度
	 * @param lastPeriodSummaryMap 上期数据
	 * @param cellType            行次
	 * @param summary             当前填充数据
	 * @return 上期累计金额
	 */
	private BigDecimal doSetSqData(int month, Map<String, List<DynamicObject>> lastPeriodSummaryMap, String cellType, DynamicObject summary) {
		BigDecimal sqfse = BigDecimal.ZERO;
		BigDecimal sqlje = BigDecimal.ZERO;
		List<DynamicObject> dynamicObjects = lastPeriodSummaryMap.get(cellType);
		if (CollectionUtils.isNotEmpty(dynamicObjects)) {
			// Adds up bqfse and bqlje over every previous-period row of this cell type. With no
			// rows, both values stay zero.
			sqfse = dynamicObjects.stream().map(s -> s.getBigDecimal("bqfse")).reduce(BigDecimal.ZERO, BigDecimal::add);
			sqlje = dynamicObjects.stream().map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
			// 1月上期数固定为0
			sqlje = month == 1 ? BigDecimal.ZERO : sqlje;
		}
		summary.set("sqfse", sqfse);
		summary.set("sqlje", sqlje);
		return sqlje;
	}

	private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate, Boolean isAjsb, String entityName) {
		QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
		//按季取上期时起止时间减去3个月，否则减去1个月
		Date date = DateUtils.addMonth(startDate, isAjsb ? -3 : -1);
		QFilter skssqq = new QFilter("skssqq", "=", date);
		Date date1 = DateUtils.addMonth(endDate, isAjsb ? -3 : -1);
		// 上期截止日期取所在月最后一天
		String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date1, "yyyy-MM-dd");
		QFilter skssqz = new QFilter("skssqz", "=", DateUtils.stringToDate(lastDateOfMonthStr));
		DynamicObjectCollection query = QueryServiceHelper.query(entityName, "type,skssqq,skssqz,bqfse,bqlje", new QFilter[]{q1, skssqq, skssqz});
		// Rows are grouped by their type, which holds the cell key, so doSetSqData can look them
		// up by cellType.
		return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
	}

	/**
	 * 根据申报表类型判断
	 *
	 * @param declareType 申报表类型
	 * @return 类型为100、311、312时返回true，否则返回false
	 */
	@Override
	boolean isBranch(String declareType) {
		// Returns true only for 100, 311 and 312. Every other code, including 210, 220 and 230,
		// gives false.
		Boolean result = Boolean.FALSE;
		if ("100".equals(declareType) || "311".equals(declareType) || "312".equals(declareType)) {
			result = Boolean.TRUE;
		} else if ("210".equals(declareType) || "220".equals(declareType) || "230".equals(declareType)) {
			result = Boolean.FALSE;
		}
		return result;
	}
}
