/*
 * Builds one accelerated depreciation row per org and rule by fetching the same rule four times,
 * each time with a different entry prefix, and adding the matching adjustment type. Year-to-date
 * figures add the prior-period row found under taxorg#rule. The tax reduction is accelerated minus
 * book depreciation, computed both year-to-date and for this period.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 资产加速折旧、摊销（扣除）底稿：每个组织每条折旧规则一行。规则的四组取数行分别给出本期账载折旧
 * （entryentity）、资产原值（originentryentity）、按税收一般规定计算的折旧（normalentryentity）和享受加速
 * 折旧优惠计算的折旧（quickentryentity），各加对应调整（depreciate/origin/normal/quick）。折旧额为本年
 * 累计（上期累计 + 本期），纳税调减额 = 加速折旧 − 账载折旧；带 1 后缀的字段为本期数。
 */
@Order(0)
public class AssertAcceDepreEngine extends AbstractSeasonalDraftEngine {

    /** 取数行前缀 -> 调整类型 */
    private static final String[][] PARTS = {{"", "depreciate"}, {"origin", "origin"}, {"normal", "normal"}, {"quick", "quick"}};

    public AssertAcceDepreEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.DEPRECIATE, DraftTypeObjectVo::getAssertAcce);
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        DynamicObject[] adjustAmounts = getAdjustAmounts(model, Arrays.asList("depreciate", "origin", "normal", "quick"));
        Map<String, DynamicObject> lastMap = new HashMap<>();
        DynamicObjectCollection lastRows = queryLastPeriod(model, getSummaryEntityType(model), "taxorg,rule,zzzjje,azssybgdjsdzjje,xsjszjyhjsdzjje,currentadjustamount");
        if (lastRows != null) {
            // When prior rows are missing or fall in another year, the map stays empty and totals
            // equal this period's amounts.
            lastRows.forEach(r -> lastMap.put(r.getLong("taxorg") + "#" + r.getLong("rule"), r));
        }
        forEachOrgRule(model, getOrgList(model), rule -> true, (taxOrgId, rule, serialNo) -> {
            Map<String, BigDecimal> amounts = new HashMap<>();
            for (String[] part : PARTS) {
                // The prefix in custom selects which entry the source fetch reads, so it is set
                // before every getRuleSourceData call and reset to empty after the four parts.
                model.addCustom("entryEntityTypePrefix", part[0]);
                List<DynamicObject> accountingList = getRuleSourceData(model, rule);
                // entrytype tags each source row with its part so the saved account rows can be
                // told apart.
                accountingList.forEach(a -> a.set("entrytype", part[1]));
                summaryAccountingList.addAll(accountingList);
                BigDecimal adjust = sumAdjustAmount(adjustAmounts, a -> part[1].equals(a.getString("entrytype"))
                        && a.getLong("ruleid") == rule.getLong("id") && a.getLong("taxorg") == taxOrgId);
                amounts.put(part[1], sumAccountingAmount(accountingList).add(adjust));
            }
            model.addCustom("entryEntityTypePrefix", "");
            DynamicObject last = lastMap.get(taxOrgId + "#" + rule.getLong("id"));
            // Example: this period's depreciation of 500 and quick of 800, with prior totals of
            // 1,000 and 1,500, give zzzjje 1,500, quick 2,300, currentadjustamount 800 and
            // currentadjustamount1 300.
            BigDecimal zzzjje = amounts.get("depreciate").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("zzzjje"));
            BigDecimal normal = amounts.get("normal").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("azssybgdjsdzjje"));
            BigDecimal quick = amounts.get("quick").add(last == null ? BigDecimal.ZERO : last.getBigDecimal("xsjszjyhjsdzjje"));
            DynamicObject type = rule.getDynamicObject("depreciatetype");
            DynamicObject summary = newRuleSummary(model, taxOrgId, rule, serialNo);
            summary.set("ewblxh", type == null ? null : type.getString("number"));
            // Without a depreciation type the code is null and the rule name is used as the label.
            summary.set("ewblname", type == null ? rule.getString("name") : type.getString("name"));
            // Original value is not accumulated; it is only this period's amount plus its
            // adjustment.
            summary.set("zcyz", amounts.get("origin"));
            summary.set("zzzjje", zzzjje);
            summary.set("azssybgdjsdzjje", normal);
            summary.set("xsjszjyhjsdzjje", quick);
            summary.set("currentadjustamount", quick.subtract(zzzjje));
            // The prior row's year-to-date reduction becomes this row's prior amount, or zero when
            // there is no prior row.
            summary.set("preadjustamount", last == null ? BigDecimal.ZERO : last.getBigDecimal("currentadjustamount"));
            summary.set("zzzjje1", amounts.get("depreciate"));
            summary.set("xsjszjyhjsdzjje1", amounts.get("quick"));
            summary.set("currentadjustamount1", amounts.get("quick").subtract(amounts.get("depreciate")));
            summary.set("ispredata", false);
            summaryList.add(summary);
        });
    }
}
