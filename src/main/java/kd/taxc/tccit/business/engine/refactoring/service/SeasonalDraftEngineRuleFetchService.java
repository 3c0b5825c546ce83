/*
 * Fetches rule source data for a draft rule. buildRuleEngineDto turns the engine model and a rule
 * record into a RuleEngineDto, and fetchRuleSourceData passes it to the remote
 * RuleEnginService.getRuleEnginData call. Implementers must supply the accounting and summary
 * entity types, and may set an adjustment entity type and a prefix for the rule's entry
 * collection.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineRuleFetchService;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

/**
 * 获取规则源数据
 * 
 * @param <T>
 */
public interface SeasonalDraftEngineRuleFetchService<T extends EngineModel> extends DraftEngineRuleFetchService {
    
    /**
     * 获取底稿规则源数据
     * 
     * @param model 模型信息
     * @param rule 底稿获取应该规则对象
     * @return 获取到的多组织规则源数据
     */
    default List<DynamicObject> getRuleSourceData(EngineModel model, DynamicObject rule) {
        //构建查询条件对象
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(model, rule);
        //查询规则源数据
        return fetchRuleSourceData(ruleEngineDto);
    }
    
    /**
     * 构建查询条件对象
     * 
     * @param model 模型信息
     * @param rule 底稿获取应该规则对象
     * @return RuleEngineDto 规则配置转查询条件
     */
    default RuleEngineDto buildRuleEngineDto(EngineModel model, DynamicObject rule) {
        Date startdate = DateUtils.stringToDate(model.getStartDate());
        Date enddate = DateUtils.stringToDate(model.getEndDate());
        // currentOrg and serialNo are cast straight from the custom map: an absent key gives null,
        // and a value of another type throws ClassCastException.
        Long currentOrg = (Long)model.getCustom().get("currentOrg");
        String serialNo = (String)model.getCustom().get("serialNo");
        // The model org id goes through Long.parseLong and must be numeric; the rule's entries are
        // read from the collection named by getRuleEntryEntityType.
        RuleEngineDto ruleEngineDto = new RuleEngineDto(currentOrg, Long.parseLong(model.getOrgId()), startdate, enddate, getAccountEntityType(model), TaxRuleConstantUtils.getRuleFilterMap(),
            rule.getDynamicObjectCollection(getRuleEntryEntityType(model)));
        ruleEngineDto.setTaxaccountserialno(serialNo);
        // 设置区分获取调整明细还是调整汇总
        RuleEnginEntityTypeEnum ruleEngineEntityTypeEnum = getRuleEngineEntityTypeEnum();
        // The entity type is set only when an implementer overrides getRuleEngineEntityTypeEnum;
        // the default null leaves the DTO as constructed.
        if (ruleEngineEntityTypeEnum != null)
            ruleEngineDto.setRuleEnginEntityType(ruleEngineEntityTypeEnum.getEntityType());
        //底稿规则公司所得税类型
        ruleEngineDto.setTaxCategoryId(DeclareTaxType.QYSDS.getBaseTaxId());
        // Same "nssb" default as the delete service, so fetch and delete agree on the purpose when
        // draftpurpose is absent.
        String rulePurpose = (String)model.getCustom().getOrDefault("draftpurpose", "nssb");
        ruleEngineDto.setRulePurpose(rulePurpose);
        return ruleEngineDto;
    }
    
    /**
     * 根据查询对象查询规则数据
     * 
     * @param ruleEngineDto
     * @return List<DynamicObject>
     */
    default List<DynamicObject> fetchRuleSourceData(RuleEngineDto ruleEngineDto) {
        // The remote result is cast unchecked to a list of DynamicObject, so an element of another
        // type fails only when that element is used.
        return (List<DynamicObject>)DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService",
            "getRuleEnginData", new Object[] {ruleEngineDto});
    }
    
    /**
     * 税种表单id EntityId
     *
     * @param model
     * @return
     */
    String getAccountEntityType(EngineModel model);

    /**
     * 区分获取调整明细还是调整汇总
     */
    default RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum(){
        return null;
    }

    /**
     * 判断返回调整汇总,还是调整明细
     * @param model
     * @return
     */
    String getSummaryEntityType(EngineModel model);
    
    /**
     * 获取底稿规则公式表头分录标识
     * 
     * @param model 模型信息
     * @return String 规则表头中entryentity
     */
    default String getRuleEntryEntityType(EngineModel model) {
        String entryEntityTypePrefix = (String)model.getCustom().get("entryEntityTypePrefix");
        // A blank prefix gives "entryentity"; prefix "x" gives "xentryentity".
        return StringUtil.isBlank(entryEntityTypePrefix) ? "entryentity"
            : entryEntityTypePrefix.concat("entryentity");
    }
    
}
