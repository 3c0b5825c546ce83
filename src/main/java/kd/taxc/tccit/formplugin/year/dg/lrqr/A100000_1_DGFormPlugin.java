/*
 * Builds the summary of a yearly profit sheet for one organisation and tax period. Each row's
 * amount is either a sum of lines read from other draft summary entities plus an adjustment from
 * tccit_adjust_detail, or, for rows 002 and 003, the result of a formula in CALC_RELATION over
 * other rows. getAmount picks the case per row type and is driven by the inherited calc, which
 * runs on form creation when canReCalc allows it and from calcSummery. State is shared through the
 * inherited dataMap, which holds row amounts that row 002 reads, and cacheLevel1Map, which holds
 * each row's original amount that hyperLinkClick passes to the drill-down.
 */
package kd.taxc.tccit.formplugin.year.dg.lrqr;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.business.draft.TypesProviderService;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.YearDraftSummaryEnum;
import kd.taxc.tccit.formplugin.account.ProfitCostTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitFeesTZFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeCostCommFormPlugin;
import kd.taxc.tccit.formplugin.account.ProfitIncomeTZFormPlugin;

public class A100000_1_DGFormPlugin extends ProfitIncomeCostCommFormPlugin implements Observer {
    public static final String SUMMARY_ENTRY_NAME = "tccit_dg_a100000_1_sum";
    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a100000_1_det";
    /**
     * The order here is the row order: getDraftProperties numbers rows by their position (001 is
     * 1, 002 is 15, 003 is 18). The same list is passed to calc, initData and clearCurrentPeriod.
     */
    private final List<String> itemTypes = Lists.newArrayList("001", "001_01", "106", "001_03", "001_04", "001_06", "001_05", "111", "109", "112", "108", "113", "107", "114", "002", "002_01", "002_02", "003");
    /**
     * Each {Q[x]} placeholder is replaced by the amount of row x. Row 002 takes 001, subtracts the
     * cost and fee rows 001_01 to 001_06 and row 106, then adds rows 107 to 114. Row 003 is 002
     * plus 002_01 minus 002_02.
     */
    private final Map<String, String> CALC_RELATION = new HashMap<String, String>() {{
        put("002", "{Q[001]}-{Q[001_01]}-{Q[106]}-{Q[001_03]}-{Q[001_04]}-{Q[001_05]}-{Q[001_06]}+{Q[111]}+{Q[109]}+{Q[112]}+{Q[108]}+{Q[113]}+{Q[107]}+{Q[114]}");
        put("003", "{Q[002]}+{Q[002_01]}-{Q[002_02]}");
    }};

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Recalculation is conditional, but initData runs in every case, so the summary entry is
        // filled even when nothing is recalculated.
        if (canReCalc(customParams)) {
            calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
        }
        initData(SUMMARY_ENTRY_NAME, itemTypes);
    }


    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt){
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        String key = ((Control)evt.getSource()).getKey();
        EntryGrid itemsEntity = getControl(key);
        String itemtype = String.valueOf(itemsEntity.getModel().getValue("itemtype"));
        String originalamount = cacheLevel1Map.getOrDefault("originalamount_" + itemtype, "0");
        // A missing or empty cached value becomes 0. The result is rounded half-up to two
        // decimals, so a cached "12.345" is sent as 12.35.
        BigDecimal amount = new BigDecimal(StringUtil.isEmpty(originalamount) ? "0" : originalamount).setScale(2, BigDecimal.ROUND_HALF_UP);
        customParams.put("originalamount_" + itemtype, amount);
        customParams.put("isExists110Rules", isExistsRules(customParams));
        super.hyperLinkClick(evt);
    }

    @Override
    public String getCalExpression(String rowType, Map<String, Object> customParams) {
        // When a REMINCOME rule for item 110 exists, no formula is returned for row 002; otherwise
        // the formula in CALC_RELATION is used.
        if ("002".equals(rowType)) {
            return !this.isExistsRules(customParams) ? CALC_RELATION.get(rowType) : null;
        }
        return CALC_RELATION.get(rowType);
    }
    
    public boolean isExistsRules(Map<String, Object> customParams) {
        // orgid must be a numeric string, or parseLong throws. The result is true only if a shared
        // or organisation REMINCOME rule has item number "110". A null or empty rule list gives
        // false.
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        List<DynamicObject> allLRuleList = (List)RuleService.getSharingAndOrgRules(orgid, RuleTypeEnum.REMINCOME, null).get(RuleTypeEnum.REMINCOME);
        return !CollectionUtils.isEmpty(allLRuleList) && allLRuleList.stream().anyMatch(s -> "110".equals(s.getDynamicObject("item").getString("number")));
    }


    @Override
    protected DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<>(8);
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        qFilters.add(new QFilter("org", "=", Long.parseLong((String) orgid)));
        qFilters.add(new QFilter("skssqq", "=", skssqq));
        qFilters.add(new QFilter("skssqz", "=", skssqz));
        // Row 002 matches both its own numbers and the 110 numbers, which fits createParams, where
        // the drill-down for 002 is sent as item 110 whenever a 110 rule exists. Any other row
        // matches its number with or without a trailing underscore.
        if ("002".equals(itemnumber)) {
            qFilters.add(new QFilter("itemnumber", "in", Lists.newArrayList("110", "002", "110_", "002_")));
        } else {
            qFilters.add(new QFilter("itemnumber",  "=", itemnumber).or(new QFilter("itemnumber",  "=",  itemnumber + "_")));
        }
        qFilters.add(new QFilter("entrytype", "=", entrytype));
        return QueryServiceHelper.query("tccit_adjust_detail", "id,amount,totalamount,adjustamount", qFilters.toArray(new QFilter[qFilters.size()]));
    }

    @Override
    public Set<String> getTitles() {
        return Sets.newHashSet("001", "001_01", "001_03", "001_04", "001_05", "002", "002_01", "002_02", "003");
    }

    @Override
    public boolean checkCalData(Map<String, Object> customParams) {
        return true;
    }

    @Override
    protected BigDecimal getAmount(Map<String, Object> customParams, String columnType, String rowType, String ruleDetailEntryName) {
        if ("001".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_income_sum", "amount", Collections.singletonList(1));
            BigDecimal a2 = queryDgAmount(customParams, "tccit_dg_a101020_sum", "amount", Collections.singletonList(1));
            BigDecimal a3 = queryDgAmount(customParams, "tccit_dg_a103000_sum", "amount", Arrays.asList(2, 3, 4, 5, 6, 11, 12, 13, 14, 15));
            BigDecimal originalamount = BigDecimalUtil.addObjects(a1, a2, a3);
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("001_01".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_cost_summary", "amount", Collections.singletonList(1));
            BigDecimal a2 = queryDgAmount(customParams, "tccit_dg_a102020_sum", "amount", Collections.singletonList(1));
            BigDecimal a3 = queryDgAmount(customParams, "tccit_dg_a103000_sum", "amount", Arrays.asList(19, 20, 21, 22, 25, 26, 27));
            BigDecimal originalamount = BigDecimalUtil.addObjects(a1, a2, a3);
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("001_03".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_fees_summary", "sellcost", Collections.singletonList(26));
            BigDecimal originalamount = a1;
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("001_04".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_fees_summary", "managecost", Collections.singletonList(26));
            BigDecimal a001_06 = getAmount00106(customParams);
            // Row 001_06 is taken out of the management cost here because formula 002 subtracts
            // 001_04 and 001_06 separately. For example, a management cost of 1000 with 001_06 at
            // 200 gives an original amount of 800 for 001_04.
            BigDecimal originalamount = a1.subtract(a001_06);
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("001_05".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_fees_summary", "financecost", Collections.singletonList(26));
            BigDecimal originalamount = a1;
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("001_06".equals(rowType)) {
            // Row 001_06 has no source query; its amount is just its adjustment, computed once and
            // shared with row 001_04 through dataMap.
            return getAmount00106(customParams);
        } else if ("002_01".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_income_sum", "amount", Collections.singletonList(16));
            BigDecimal a2 = queryDgAmount(customParams, "tccit_dg_a101020_sum", "amount", Collections.singletonList(35));
            BigDecimal a3 = queryDgAmount(customParams, "tccit_dg_a103000_sum", "amount", Arrays.asList(9, 17));
            BigDecimal originalamount = BigDecimalUtil.addObjects(a1, a2, a3);
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("002_02".equals(rowType)) {
            BigDecimal a1 = queryDgAmount(customParams, "tccit_profit_cost_summary", "amount", Collections.singletonList(16));
            BigDecimal a2 = queryDgAmount(customParams, "tccit_dg_a102020_sum", "amount", Collections.singletonList(33));
            BigDecimal a3 = queryDgAmount(customParams, "tccit_dg_a103000_sum", "amount", Arrays.asList(23, 28));
            BigDecimal originalamount = BigDecimalUtil.addObjects(a1, a2, a3);
            BigDecimal adjustamount = getAdjustAmount(customParams, rowType, originalamount);
            return BigDecimalUtil.addObjects(originalamount, adjustamount);
        } else if ("109".equals(rowType)){
            String orgid = (String) customParams.get("orgid");
            String skssqq = (String) customParams.get("skssqq");
            String skssqz = (String) customParams.get("skssqz");
            String category = (String) customParams.get("category");
            DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
            if (policy != null) {
                DynamicObjectCollection dcs = TypesProviderService.getTypes(policy, category, "dg", "order");
                if (dcs != null) {
                    DynamicObject obj = dcs.stream().filter(e -> "A103000".equals(e.getString("number"))).findFirst().orElse(null);
                    if (obj != null) {
                        BigDecimal a8 = queryDgAmount(customParams, YearDraftSummaryEnum.tccit_dg_a103000_sum.getEntityName(), "amount", Collections.singletonList(8));
                        BigDecimal adjustamount = getAdjustAmount(customParams, rowType, a8);
                        return BigDecimalUtil.addObjects(a8, adjustamount);
                    }
                }
            }
            return super.getAmount(customParams,columnType,rowType,ruleDetailEntryName);
        } else if ("002".equals(rowType)) {
            // substitute the already calculated row amounts into the formula
            String formula = CALC_RELATION.get(rowType);
            // Only the part of each dataMap key before "&" is used as the row type. For example,
            // an entry for row 001 holding 500 turns "{Q[001]}" into "500" before the expression
            // is evaluated.
            for (Map.Entry<String, BigDecimal> entry : dataMap.entrySet()) {
                String rowKey = entry.getKey().split("&")[0];
                rowKey = String.format("{Q[%s]}", rowKey);
                formula = formula.replace(rowKey, String.valueOf(entry.getValue()));
            }
            return new BigDecimal(CalculateService.calculate(formula));
        }
         else {
            return super.getAmount(customParams, columnType, rowType, ruleDetailEntryName);
        }
    }

    /**
     * Amount of row 001_06, taken from the cache or from the adjustment detail.
     * @param customParams
     * @return
     */
    private BigDecimal getAmount00106(Map<String, Object> customParams) {
        String rowType = "001_06";
        String key00106 = getKey(rowType, "amount");
        // The first call caches the value in dataMap, so later calls from rows 001_04 and 001_06
        // reuse it instead of querying again. The call passes zero as the original amount, which
        // also stores "0" as this row's original amount.
        if (dataMap.containsKey(key00106)) {
            return dataMap.get(key00106);
        }
        BigDecimal amount = getAdjustAmount(customParams, rowType, BigDecimal.ZERO);
        dataMap.put(key00106, amount);
        return dataMap.get(key00106);
    }

    /**
     * Caches the original amount of the row and returns its adjustment amount.
     */
    private BigDecimal getAdjustAmount(Map<String, Object> customParams, String rowType, BigDecimal originalamount) {
        // The original amount is stored as text under "originalamount_<row>", which is the key
        // hyperLinkClick reads for the drill-down.
        cacheLevel1Map.put("originalamount_" + rowType, originalamount.toString());
        DynamicObjectCollection results = getSDTZOriginalAmount(customParams, rowType, getEntrytype(customParams));
        // Only the first matching adjustment row is used. If there are no matching rows, the
        // adjustment is zero.
        return CollectionUtils.isEmpty(results) ? BigDecimal.ZERO : results.get(0).getBigDecimal("adjustamount");
    }

    @Override
    public void calcSummery(Map<String, Object> customParams){
        // Runs the same calculation as on form creation, but without the canReCalc check.
        calc(customParams, itemTypes, SUMMARY_ENTRY_NAME, RULE_DETAIL_ENTRY_NAME);
    }

    private BigDecimal queryDgAmount(Map<String, Object> customParams, String entityentity, String field, List<Integer> itemno) {
        // Sums one field over all rows of the entity that match the organisation, the exact period
        // dates and any of the listed line numbers.
        String orgid = (String) customParams.get("orgid");
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        String skssqq = (String) customParams.get("skssqq");
        QFilter q2 = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
        String skssqz = (String) customParams.get("skssqz");
        QFilter q3 = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
        QFilter q4 = new QFilter("itemno", "in", itemno);
        // With no matching rows, the loop never runs and the total stays zero.
        BigDecimal total = BigDecimal.ZERO;
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityentity, field, new QFilter[]{q1, q2, q3, q4});
        for (DynamicObject dynamicObject : dynamicObjects) {
            BigDecimal bigDecimal = dynamicObject.getBigDecimal(field);
            total = BigDecimalUtil.addObject(total, bigDecimal);
        }
        return total;
    }

    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        // Only summary rows whose item type is in itemTypes are cleared for this organisation and
        // period.
        this.clearCurrentPeriod(null, orgid, skssqq, skssqz, SUMMARY_ENTRY_NAME, new HashSet<>(itemTypes));
    }

    @Override
    public String getEntrytype(Map<String, Object> customParams) {
        // The same fixed entry type is used by the adjustment query and by the drill-down
        // parameters.
        return "profits-ack";
    }

    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet("amount");
    }
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        // Row 002 is sent as item 110 when a 110 rule exists, and as 002 otherwise. The flag
        // itself is passed along too.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        boolean existsRules = isExistsRules(customParams);
        String itemtype = row.getString("itemtype");
        customParams.put("entryname", RULE_DETAIL_ENTRY_NAME);
        customParams.put("entrytype", getEntrytype(customParams));
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemtype.equals("002")?(existsRules?"110":"002"):itemtype);
        customParams.put("isExists110Rules", existsRules);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Maps this plugin to the plugins whose sheets it reads: income, A101020, cost, A102020,
        // A103000 and fees. These match the entities queried in getAmount.
        return new HashMap() {{
            put(A100000_1_DGFormPlugin.class.getSimpleName(), Lists.newArrayList(ProfitIncomeTZFormPlugin.class.getSimpleName(),
                    A101020_DGFormPlugin.class.getSimpleName(),
                    ProfitCostTZFormPlugin.class.getSimpleName(),
                    A102020_DGFormPlugin.class.getSimpleName(),
            A103000_DGFormPlugin.class.getSimpleName(),
            ProfitFeesTZFormPlugin.class.getSimpleName()));
        }};
    }

    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        for (String itemType : itemTypes) {
            // indexOf returns the first position, and the item types are distinct, so the numbers
            // run from 1 to 18 without gaps.
            int itemno = itemTypes.indexOf(itemType) + 1;
            list.add(new DraftProperties(String.valueOf(itemno),itemType, itemType));
        }
        return list;
    }
}
