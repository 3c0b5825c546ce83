/*
 * Investment-income draft engine for the "5" income type: it sets the INCOME rule type and the
 * entities taken from the draft type object, and deletes type "5" records from the nontax summary
 * table. Both the draft-data and related-data overrides have empty bodies. Two private builders
 * produce summary rows. fetchLastData copies stored rows into the current period and adds
 * adjustments per tax org. calcData creates one row per tax org and type "5" rule from accounting
 * rows plus adjustments, skipping the accounting fetch in the display_last_rule scene.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 投资收益公认值草稿引擎
 */
@Order(0)
public class TzsyEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type code used both for the deletion filter and for choosing which rules count.
     */
    private static final String RULE_TYPE = "5";

    public TzsyEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        Map<String, Object> custom = model.getCustom();
        String draftpurpose = (String) custom.getOrDefault("draftpurpose", "nssb");
        // Reads the draft purpose, defaulting to "nssb", and then runs the parent's pre-deletion
        // work.
        super.preWorkBeforeDelDraft(model);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // Only type "5" records in the nontax summary table are targeted, on top of the org and
        // period filters.
        List<QFilter> qFilters = Lists.newArrayList(this.getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", QCP.equals, RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getInvestIncome().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_ADD_DEDUCTION_DETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model){
        return getDraftTypeObjectVo(model.getCustom()).getInvestIncome().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
    }

    /**
     * Copies each queried row into a new summary for the model's current period, keeping org, tax
     * org, item, type and bqfse. bqlje becomes the stored value plus every adjustment for that
     * row's tax org. This matching ignores rule id, so two rows of one tax org both receive the
     * whole adjustment total.
     */
    private void fetchLastData(EngineModel model, List summaryList, DynamicObjectCollection query,DynamicObject[] adjustAmounts) {
        for (DynamicObject object : query) {
            BigDecimal adjustAmount = BigDecimal.ZERO;
            DynamicObjectCollection collect = Arrays.stream(adjustAmounts)
                    .filter(s -> s.getLong("taxorg") == object.getLong("taxorg"))
                    .collect(Collectors.toCollection(DynamicObjectCollection::new));
            if (!CollectionUtils.isEmpty(collect)){
                adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("org", object.get("org"));
            summary.set("taxorg", object.get("taxorg"));
            summary.set("item", object.get("item"));
            summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
            summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
            summary.set("bqlje", BigDecimalUtil.addObject(object.get("bqlje"),adjustAmount));
            summary.set("bqfse", object.get("bqfse"));
            summary.set("type", object.get("type"));
            summaryList.add(summary);
        }
    }

    /**
     * Rows carry orgId as org and the looped tax org as taxorg. currentOrg is updated before
     * getRules so the rules fit that tax org.
     */
    private void calcData(EngineModel model, List summaryList, List summaryAccountingList, Long orgId, List<Long> orgList, AddDeductionScene suitType,DynamicObject[] adjustAmounts) {
        //根据类型遍历生成草稿数据
        for (Long taxOrgId : orgList) {
            model.addCustom("currentOrg", taxOrgId);
            List<DynamicObject> rules = this.getRules(model);
            for (DynamicObject rule : rules) {
                //跳过不使用的规则
                if (this.isUnuseRule(rule)) {
                    continue;
                }
                //生成流水号
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo", serialNo);

                // In the display_last_rule scene no accounting rows are fetched, so the accounting
                // sum is zero and bqfse holds only the adjustments.
                List<DynamicObject> accountingList = (AddDeductionScene.display_last_rule == suitType)? Lists.newArrayList():this.getRuleSourceData(model, rule);

                summaryAccountingList.addAll(accountingList);

                BigDecimal accountingAmount = sumAccountingAmount(accountingList);
                BigDecimal adjustAmount = BigDecimal.ZERO;
                // Adjustments must match both the rule id and the tax org; accounting of 80 plus
                // an adjustment of 5 gives a bqfse of 85.
                DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id")))
                        .filter(s -> s.getLong("taxorg") == taxOrgId)
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(collect)){
                    adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }

                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                // The rule object itself is stored in the item field.
                summary.set("item", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                summary.set("bqfse", accountingAmount.add(adjustAmount));

                summaryList.add(summary);
            }
        }
    }


    private boolean isUnuseRule(DynamicObject rule) {
        // Any rule whose type is not exactly "5", null included, is skipped.
        return !RULE_TYPE.equals(rule.getString("type"));
    }
}
