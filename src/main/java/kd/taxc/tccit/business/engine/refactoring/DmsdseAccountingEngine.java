/*
 * Builds one summary row per applicable rule for the model's organization and period. Each row
 * adds the rule's source accounting total to the adjustment amounts matched by rule id and org,
 * then multiplies that total by a percentage read from assist data. Before old drafts are deleted,
 * the deadline scene is checked; a nodisplay_noclac result skips the inherited pre-delete work
 * entirely. Deletion targets rows of RULE_TYPE in the nontax summary entity under the org/date
 * filters. doSetDraftData writes currentOrg and serialNo into the model's custom map before each
 * getRules and getRuleSourceData call.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.AddDeductionService;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.AddDeductionScene;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Order(0)
public class DmsdseAccountingEngine extends AbstractSeasonalDraftEngine {
    /**
     * Only rules of this type produce summaries, and the same value limits which nontax summary
     * rows are deleted.
     */
    private static final String RULE_TYPE = "6";
    public DmsdseAccountingEngine(DraftEngineContext context) {
        super(context);
    }


    @Override
    public void preWorkBeforeDelDraft(EngineModel model) {
        Map<String, Object> custom = model.getCustom();
        // 获取申报用途，默认 nssb
        String draftpurpose = (String) custom.getOrDefault("draftpurpose", "nssb");
        // This deadline flag is passed, with the draft purpose and the period end date, into the
        // scene check on the next line.
        Boolean isAjsb = DeadlineService.getDeadline(model.getOrgId());
        // Returning here bypasses super.preWorkBeforeDelDraft, so none of the inherited pre-delete
        // work runs for this scene.
        if (AddDeductionScene.nodisplay_noclac == AddDeductionService.isSuitEndDate(draftpurpose, isAjsb, DateUtils.stringToDate(model.getEndDate()))) {
            return;
        }
        super.preWorkBeforeDelDraft(model);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // The org/date filters are copied into a mutable list so the type filter can be appended.
        // The delete map is keyed by the nontax summary entity number.
        List<QFilter> qFilters = Lists.newArrayList(getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type","=",RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // The rule type is stored in the model's custom map before delegating to the inherited
        // lookup, and it stays there after the call.
        model.addCustom("ruleTypeEnum",RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getDmsdse().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_DMSDSE;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getDmsdse().getNumber();
    }


    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        // The org id must be a numeric string, or parseLong throws NumberFormatException.
        Long orgId = Long.parseLong(model.getOrgId());
        // The custom map must hold a non-null orglist of Long values for the loop below.
        List<Long> orglist = (List<Long>)model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate =DateUtils.stringToDate( model.getEndDate());
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments are fetched once for this org, period and DMSDSE rule name. They are then
        // narrowed per rule inside the loop.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model,new AdjustAmountDto(Collections.singletonList(orgId),startDate,endDate, Collections.singletonList(RuleTypeEnum.DMSDSE.getName())), draftTypeVoObject);
        // 比例取自辅助资料 ZYSBDM（百分数），未配置时为 0
        BigDecimal dmblValue = BigDecimal.ZERO;
        DynamicObject dmbl = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value", new QFilter[]{new QFilter("number", "=","ZYSBDM") });
        if(dmbl!=null) {
            // The stored figure is a percentage, so 25 becomes 0.25. Dividing by 100 always gives
            // an exact decimal, so no rounding mode is needed.
            dmblValue = dmbl.getBigDecimal("value").divide(BigDecimal.valueOf(100));
        }
        // Only entries equal to orgId are processed. If orglist lacks orgId, no summaries are
        // produced; if orgId appears twice, every row is produced twice.
        for (Long taxOrgId : orglist) {
            if(!taxOrgId.equals(orgId)) {
               continue;
            }
            model.addCustom("currentOrg", taxOrgId);
            for (DynamicObject rule : getRules(model)) {
                // 规则对应的是否有字段
                if (isRuleUnuseful(rule)){
                    continue;
                }
                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                // A fresh serial number is generated for each rule and placed in the model before
                // that rule's source data is fetched.
                String serialNo = UUID.randomUUID().toString();
                model.addCustom("serialNo",serialNo);
                List<DynamicObject> accountingList = this.getRuleSourceData(model, rule);
                summaryAccountingList.addAll(accountingList);
                // summary 填充
                summary.set("org", Long.parseLong(model.getOrgId()));
                summary.set("taxorg",taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", DateUtils.stringToDate(model.getStartDate()));
                summary.set("skssqz", DateUtils.stringToDate(model.getEndDate()));
                BigDecimal adjustAmount = BigDecimal.ZERO;
                 // Adjustments are kept when their ruleid string equals the rule id and their org
                 // equals taxOrgId. The Long is unboxed, so this is a numeric comparison.
                 DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id"))).filter(s ->s.getLong("org")==(taxOrgId)).collect(Collectors.toCollection(DynamicObjectCollection::new));
                if(!CollectionUtils.isEmpty(collect)) {
                    adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
                // 账目总额 + 调整金额
                BigDecimal incredIncome = sumAccountingAmount(accountingList).add(adjustAmount);
                summary.set("zysbtze", incredIncome);
                rule.getDate("datefield");
                rule.getDynamicObject("itemchoicename").getString("projtype");
                summary.set("dmbl", dmblValue);
                // Continuing the example, 1030 × 0.25 gives an amount of 257.5; with no ratio
                // configured the amount is 0.
                summary.set("amount", incredIncome.multiply(dmblValue));
                summaryList.add(summary);
            }
        }
    }

    /**
     * Returns true when the rule lacks itemchoicename or its type differs from RULE_TYPE, which
     * makes doSetDraftData skip it.
     */
    private boolean isRuleUnuseful(DynamicObject rule) {
        DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
        if (itemChoiceName == null) {
            return true;
        }
        return !RULE_TYPE.equals(rule.getString("type"));
    }
    /**
     * 判断是不是未使用规则
     * @param rule 规则
     * @return true/false
     */
    private boolean isUnuseRule(DynamicObject rule) {
        return !RULE_TYPE.equals(rule.getString("type"));
    }

}
