package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.google.common.collect.Lists;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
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
        super(context);
    }

    private AddDeductionScene getScene(EngineModel model) {
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        Boolean isAjsb = DeadlineService.getDeadline(model.getOrgId(), draftpurpose);
        return AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(model.getEndDate()));
    }

    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        if (AddDeductionScene.nodisplay_noclac == getScene(model)) {
            return;
        }
        super.preWorkBeforeDelDraft(model);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", "=", RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ADD_DEDUCTION_DETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjAddDuduction().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        AddDeductionScene scene = getScene(model);
        if (AddDeductionScene.nodisplay_noclac == scene) {
            return;
        }
        Long orgId = Long.parseLong(model.getOrgId());
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String entity = getSummaryEntityType(model);
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(
                Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("adddeduction")), getDraftTypeObjectVo(model.getCustom()));
        Map<String, BigDecimal> lastTotalMap = getLastTotalMap(model, entity, "rule", "bnyffyjjkcze");
        if (AddDeductionScene.display_last_rule == scene) {
            DynamicObjectCollection lastRows = queryLastPeriod(model, entity, "taxorg,rule,bnyffyjjkcze");
            for (DynamicObject last : lastRows == null ? new DynamicObjectCollection() : lastRows) {
                DynamicObject rule = BusinessDataServiceHelper.loadSingle(last.getLong("rule"), RuleTypeEnum.INCOME.getEntry());
                BigDecimal adjust = getRuleAdjustAmount(adjustAmounts, rule, last.getLong("taxorg"));
                summaryList.add(newSummary(model, entity, last.getLong("taxorg"), rule, UUID.randomUUID().toString(),
                        adjust, last.getBigDecimal("bnyffyjjkcze").add(adjust)));
            }
            return;
        }
        // 本年累计：自年初取数
        EngineModel yearModel = new EngineModel(model.getOrgId(), DateUtils.format(DateUtils.getFirstDateOfYear(startDate)), model.getEndDate());
        yearModel.getCustom().putAll(model.getCustom());
        for (Long taxOrgId : getOrgList(model)) {
            yearModel.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(yearModel)) {
                if (!RULE_TYPE.equals(rule.getString("type"))) {
                    continue;
                }
                String serialNo = UUID.randomUUID().toString();
                yearModel.addCustom("serialNo", serialNo);
                List<DynamicObject> accountingList = getRuleSourceData(yearModel, rule);
                accountingList.forEach(a -> a.set("skssqq", startDate));
                summaryAccountingList.addAll(accountingList);
                BigDecimal total = sumAccountingAmount(accountingList).add(getRuleAdjustAmount(adjustAmounts, rule, taxOrgId));
                BigDecimal present = total.subtract(lastTotalMap.getOrDefault(taxOrgId + "#" + rule.getLong("id"), BigDecimal.ZERO));
                summaryList.add(newSummary(model, entity, taxOrgId, rule, serialNo, present, total));
            }
        }
    }

    private DynamicObject newSummary(EngineModel model, String entity, Long taxOrgId, DynamicObject rule, String serialNo,
                                     BigDecimal present, BigDecimal total) {
        DynamicObject item = rule.getDynamicObject("itemchoicename");
        DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(entity);
        summary.set("serialno", serialNo);
        summary.set("org", Long.parseLong(model.getOrgId()));
        summary.set("taxorg", taxOrgId);
        summary.set("rule", rule);
        summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
        summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
        summary.set("itemtype", item);
        summary.set("discounttype", item == null ? null : item.getString("projtype"));
        summary.set("bqyffyjjkcze", present);
        summary.set("bnyffyjjkcze", total);
        return summary;
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();
        getDraftEngineContext().getSummaryDataMap().put(getRelateDataMapKey(),
                NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "bnyffyjjkcze", 2, 1, entity));
    }
}
