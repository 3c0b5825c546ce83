/*
 * Builds two sheets in one pass over the rules of every org. Each rule adds one gross-profit row
 * per income kind to summaryList, while the seven adjustment items are summed across all rules and
 * orgs. The adjustment rows are not returned: they are put into the context's summary data map for
 * readers that look them up by key. Rule filtering, the entity types and the delete list are
 * overridden so that only item 30101 rules feed it and all three tables are cleared.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 房地产开发企业特定业务底稿。项目 30101 的其他类规则按取数行的数据类型取数（加同类调整）：
 * 销售未完工产品收入（xswsgcpsr）及其毛利率（_mll）、预计毛利额（xswwgcpyjmle），转完工产品确认的收入
 * （xswsgcpzwgcpqrxssr）及其毛利率、转回的预计毛利额（zhdxswwgcpyjmle），实际发生的税金
 * （sjfsdyysjjfjtdzzs）及转回的税金（zhsjfsdyysjjfjtdzzs）。
 * 毛利额底稿：每条规则每类收入一行，预计毛利额取数为 0 时按收入 × 毛利率计算。
 * 纳税调整底稿（上下文键 _summary1）：001 收入、002 预计毛利额、003 税金、004 转完工收入、005 转回毛利额、
 * 006 转回税金、009 特定业务计算的应纳税所得额 = (002 − 003) − (005 − 006)；bnljje 为本年累计。
 */
@Order(0)
public class RealEstateSpeBizEngine extends AbstractSeasonalDraftEngine {

    private static final String ITEM = "30101";
    /**
     * Each pair is an income entry type and its estimated gross-profit type; the rate key is the
     * income type plus _mll. The first pair feeds items 001 and 002, the second 004 and 005.
     */
    private static final String[][] INCOMES = {{"xswsgcpsr", "xswwgcpyjmle"}, {"xswsgcpzwgcpqrxssr", "zhdxswwgcpyjmle"}};
    /**
     * Every type here is fetched and adjusted for each rule, so each one gets a key in amounts
     * even when it has no rows.
     */
    private static final List<String> ENTRY_TYPES = Arrays.asList("xswsgcpsr", "xswsgcpsr_mll", "xswwgcpyjmle", "xswsgcpzwgcpqrxssr",
            "xswsgcpzwgcpqrxssr_mll", "zhdxswwgcpyjmle", "sjfsdyysjjfjtdzzs", "zhsjfsdyysjjfjtdzzs");

    public RealEstateSpeBizEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.YJ_OTHER, null);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        List<DynamicObject> rules = new ArrayList<>(super.getRules(model));
        // Keeps a copy of the base rules whose item number is 30101; rules with no item are
        // dropped instead of failing on the null.
        rules.removeIf(r -> r.getDynamicObject("item") == null || !ITEM.equals(r.getDynamicObject("item").getString("number")));
        return rules;
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        // The account (detail) table is the detail entity of the tax-adjustment section, not of
        // the gross-profit section.
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywNstz().getDetail();
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getFdctdywMle().getNumber();
    }

    @Override
    public String[] getDelDraftTables(EngineModel model) {
        // Clears the gross-profit summary, the tax-adjustment summary and its detail table, so a
        // rerun replaces all three.
        return new String[]{getSummaryEntityType(model), getDraftTypeObjectVo(model.getCustom()).getFdctdywNstz().getNumber(), getAccountEntityType(model)};
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Adjustments are loaded once for all entry types and then filtered per rule and type
        // inside the loop.
        DynamicObject[] adjustAmounts = getAdjustAmounts(model, ENTRY_TYPES);
        // Seeding all seven items keeps them in this order and makes sure every item gets a row
        // even when no rule matches.
        Map<String, BigDecimal> items = new LinkedHashMap<>();
        for (String item : new String[]{"001", "002", "003", "004", "005", "006", "009"}) {
            items.put(item, BigDecimal.ZERO);
        }
        // Runs for each org in the org list and each of its rules; the totals in items accumulate
        // across all of them.
        forEachOrgRule(model, getOrgList(model), rule -> true, (taxOrgId, rule, serialNo) -> {
            List<DynamicObject> accountingList = getRuleSourceData(model, rule);
            summaryAccountingList.addAll(accountingList);
            Map<String, BigDecimal> amounts = new HashMap<>();
            for (String type : ENTRY_TYPES) {
                // Sums the amounts of the rule's source rows of this entry type; no rows gives
                // zero.
                BigDecimal fetched = accountingList.stream().filter(a -> type.equals(a.getString("entrytype")))
                        .map(a -> a.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // Only adjustments of this entry type and this rule's id are added.
                BigDecimal adjust = sumAdjustAmount(adjustAmounts, a -> type.equals(a.getString("entrytype")) && a.getLong("ruleid") == rule.getLong("id"));
                amounts.put(type, fetched.add(adjust));
            }
            for (String[] income : INCOMES) {
                BigDecimal srje = amounts.get(income[0]);
                BigDecimal mll = amounts.get(income[0] + "_mll");
                // fetchok is true only when the fetched-plus-adjusted profit is non-zero.
                // Otherwise the profit is derived: income 1000 times a rate of 0.15 gives 150.00
                // after HALF_UP to two places.
                boolean fetchok = amounts.get(income[1]).signum() != 0;
                BigDecimal yjmle = fetchok ? amounts.get(income[1]) : srje.multiply(mll).setScale(2, RoundingMode.HALF_UP);
                DynamicObject mle = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
                mle.set("org", orgId);
                mle.set("taxorg", taxOrgId);
                mle.set("rule", rule);
                mle.set("skssqq", startDate);
                mle.set("skssqz", endDate);
                mle.set("itemtype", income[0]);
                mle.set("itemname", rule.getString("name"));
                mle.set("srje", srje);
                mle.set("mll", mll);
                mle.set("yjmle", yjmle);
                mle.set("fetchok", fetchok);
                summaryList.add(mle);
                // The identity comparison picks the pair: the first pair fills items 001 and 002,
                // the second 004 and 005.
                boolean first = income == INCOMES[0];
                items.merge(first ? "001" : "004", srje, BigDecimal::add);
                items.merge(first ? "002" : "005", yjmle, BigDecimal::add);
            }
            // The two tax items are added once per rule, outside the pair loop.
            items.merge("003", amounts.get("sjfsdyysjjfjtdzzs"), BigDecimal::add);
            items.merge("006", amounts.get("zhsjfsdyysjjfjtdzzs"), BigDecimal::add);
        });
        // Computed once, after all rules, and it overwrites the seeded zero; for example 150 − 20
        // − (40 − 5) = 95.
        items.put("009", items.get("002").subtract(items.get("003")).subtract(items.get("005").subtract(items.get("006"))));
        String nstzEntity = getDraftTypeObjectVo(model.getCustom()).getFdctdywNstz().getNumber();
        Map<String, BigDecimal> lastMap = new HashMap<>();
        // Last period's year-to-date per item; if an item has several rows, they are summed.
        DynamicObjectCollection lastRows = queryLastPeriod(model, nstzEntity, "itemnumber,bnljje");
        if (lastRows != null) {
            lastRows.forEach(r -> lastMap.merge(r.getString("itemnumber"), r.getBigDecimal("bnljje"), BigDecimal::add));
        }
        // With no gross-profit rows and no prior totals nothing is published; if either exists,
        // all seven items get a row, zero or not.
        if (summaryList.isEmpty() && lastMap.isEmpty()) {
            return;
        }
        List<DynamicObject> nstzList = new ArrayList<>();
        items.forEach((item, amount) -> {
            DynamicObject nstz = BusinessDataServiceHelper.newDynamicObject(nstzEntity);
            nstz.set("org", orgId);
            nstz.set("skssqq", startDate);
            nstz.set("skssqz", endDate);
            nstz.set("itemnumber", item);
            nstz.set("bqje", amount);
            // Year-to-date is this period's amount plus last period's year-to-date, or plus zero
            // where the item had no prior row.
            nstz.set("bnljje", amount.add(lastMap.getOrDefault(item, BigDecimal.ZERO)));
            nstzList.add(nstz);
        });
        // The key is the class's simple name plus _summary1; readers of the adjustment rows must
        // use the same key.
        getDraftEngineContext().getSummaryDataMap().put(getClass().getSimpleName() + "_summary1", nstzList);
    }
}
