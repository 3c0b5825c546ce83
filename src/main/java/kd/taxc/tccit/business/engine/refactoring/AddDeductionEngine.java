/*
 * Computes the research-cost extra deduction draft from type 5 income rules. It picks one of three
 * scenes from filing purpose, deadline flag and period end. In the year-to-date scene it fetches
 * source data from the first day of the year on a copied model, adds adddeduction adjustments, and
 * derives this period's amount by subtracting the prior total. In the carry-over scene it rebuilds
 * rows from last period's lines; in the no-calculation scene it neither deletes nor writes. Rows
 * are then published as type 5 lines of the exempt-income middle table.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 研发费用加计扣除底稿：类型 5 的收入类规则。截至 6 月、9 月的期间按本年累计源数据 + 调整（adddeduction）
 * 计算本年累计加计扣除额（bnyffyjjkcze），本期额为其减上期累计；其后期间沿用上期累计（加本期调整）；
 * 此前期间不计算、不清除。中间结果表写入类型 5 行。
 */
@Order(0)
public class AddDeductionEngine extends AbstractSeasonalDraftEngine {

    private static final String RULE_TYPE = "5";

    public AddDeductionEngine(DraftEngineContext context) {
        super(context, RuleTypeEnum.INCOME, DraftTypeObjectVo::getYjAddDuduction);
    }

    private AddDeductionScene getScene(EngineModel model) {
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        // isAjsb is the deadline flag for this org and purpose; together with the end date it
        // decides the scene.
        Boolean isAjsb = DeadlineService.getDeadline(model.getOrgId(), draftpurpose);
        return AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(model.getEndDate()));
    }

    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        // Skipping the base pre-work leaves earlier data in place in periods where nothing is
        // calculated.
        if (AddDeductionScene.nodisplay_noclac == getScene(model)) {
            return;
        }
        super.preWorkBeforeDelDraft(model);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        putNontaxMiddleDelFilters(delMap, model, RULE_TYPE);
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ADD_DEDUCTION_DETAIL;
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        AddDeductionScene scene = getScene(model);
        if (AddDeductionScene.nodisplay_noclac == scene) {
            return;
        }
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        String entity = getSummaryEntityType(model);
        DynamicObject[] adjustAmounts = getAdjustAmounts(model, Collections.singletonList("adddeduction"));
        Map<String, BigDecimal> lastTotalMap = getLastTotalMap(model, entity, "rule", "bnyffyjjkcze");
        if (AddDeductionScene.display_last_rule == scene) {
            DynamicObjectCollection lastRows = queryLastPeriod(model, entity, "taxorg,rule,bnyffyjjkcze");
            // Without prior-period rows, including the first period of a year, no lines are
            // produced.
            for (DynamicObject last : lastRows == null ? new DynamicObjectCollection() : lastRows) {
                // Each prior row's rule is reloaded by id so the new row carries the full rule and
                // its item.
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(last.getLong("rule"), RuleTypeEnum.INCOME.getEntry());
                BigDecimal adjust = getRuleAdjustAmount(adjustAmounts, rule, last.getLong("taxorg"));
                // Present is the adjustment alone, and total is the last total plus it. A last
                // total of 3,000 and an adjustment of 100 give 100 and 3,100.
                summaryList.add(newPreferentialSummary(model, last.getLong("taxorg"), rule, UUID.randomUUID().toString(),
                        "bqyffyjjkcze", adjust, "bnyffyjjkcze", last.getBigDecimal("bnyffyjjkcze").add(adjust)));
            }
            return;
        }
        // 本年累计：自年初取数
        EngineModel yearModel = new EngineModel(model.getOrgId(), DateUtils.format(DateUtils.getFirstDateOfYear(startDate)), model.getEndDate());
        // Copying custom carries purpose, levy type and org list over. The currentOrg and serial
        // written by the loop land in yearModel, not in model.
        yearModel.getCustom().putAll(model.getCustom());
        forEachOrgRule(yearModel, getOrgList(model), rule -> RULE_TYPE.equals(rule.getString("type")), (taxOrgId, rule, serialNo) -> {
            List<DynamicObject> accountingList = getRuleSourceData(yearModel, rule);
            // Rows fetched from the start of the year are restamped with the period start so they
            // belong to this period.
            accountingList.forEach(a -> a.set("skssqq", startDate));
            summaryAccountingList.addAll(accountingList);
            BigDecimal total = sumAccountingAmount(accountingList).add(getRuleAdjustAmount(adjustAmounts, rule, taxOrgId));
            // Example: a year-to-date total of 5,000 and a last total of 3,000 give present 2,000.
            // A January start has an empty map, so present equals total.
            BigDecimal present = total.subtract(lastTotalMap.getOrDefault(taxOrgId + "#" + rule.getLong("id"), BigDecimal.ZERO));
            summaryList.add(newPreferentialSummary(model, taxOrgId, rule, serialNo, "bqyffyjjkcze", present, "bnyffyjjkcze", total));
        });
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        putNontaxMiddleResult(model, summaryList, RULE_TYPE, "bnyffyjjkcze");
    }
}
