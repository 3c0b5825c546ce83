/*
 * Default calculation flow for seasonal draft engines. calDraftData lets an implementer fill a
 * summary list and an accounting list, publishes both into the shared DraftEngineContext, runs a
 * related-data hook and returns the summary list. The fill and relate hooks do nothing by default,
 * so an implementer that overrides neither publishes and returns empty lists. Context keys are
 * built from the runtime class's simple name, so each engine class writes its own entries and
 * other engines can look them up by that name.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngineCalService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 获取以及处理底稿数据
 */
public interface SeasonalDraftEngineCalService<T extends EngineModel>
        extends DraftEngineCalService, SeasonalDraftEngineRuleFetchService, SeasonalDraftEngineRuleService {
    
    Log logger = LogFactory.getLog(SeasonalDraftEngineCalService.class);
    
    /**
     * 底稿计算组装
     * 
     * @param model 模型信息
     */
    default List<DynamicObject> calDraftData(EngineModel model) {
        // Both lists start empty and are filled in place by doSetDraftData; the same list objects
        // are then put into the context and returned.
        List<DynamicObject> summaryAccountingList = new ArrayList<>();
        List<DynamicObject> summaryList = new ArrayList<>();
        // 处理input输入项信息(最终获取到的底稿数据)
        doSetDraftData(model, summaryList, summaryAccountingList);
        // 设置底稿处理后的数据的上下文
        doSetDraftEngineContext(summaryList, summaryAccountingList);
        // 处理关联数据
        doHandleRelateData(model, summaryList);
        return summaryList;
    }
    
    /**
     * 处理关联数据默认空实现
     *
     * @param model
     * @param summaryList
     */
    default void doHandleRelateData(EngineModel model, List<DynamicObject> summaryList) {
    }
    
    /**
     * 处理input输入项信息
     * 
     * @param model 模型信息
     * @param summaryList 处理后的底稿
     * @param summaryAccountingList 处理后的科目底稿
     */
    default void doSetDraftData(EngineModel model, List<DynamicObject> summaryList,
            List<DynamicObject> summaryAccountingList) {
    }
    
    default void doSetDraftEngineContext(List<DynamicObject> summaryList, List<DynamicObject> summaryAccountingList) {
        // Accounting data is put before summary data, and both are put before doHandleRelateData
        // runs, so that hook changes a summaryList that is already in the context map.
        doSetDraftEngineContextOfAccount(summaryAccountingList);
        doSetDraftEngineContextOfSummary(summaryList);
    }
    
    /*
     * 设置科目底稿数据到上下文
     */
    default void doSetDraftEngineContextOfAccount(List<DynamicObject> summaryAccountingList) {
        getDraftEngineContext().getAccountDataMap().put(getAccountDataMapKey(), summaryAccountingList);
    }
    
    /*
     * 设置底稿数据到上下文
     */
    default void doSetDraftEngineContextOfSummary(List<DynamicObject> summaryList) {
        getDraftEngineContext().getSummaryDataMap().put(getSummaryDataMapKey(), summaryList);
    }
    
    /**
     * 获取科目底稿标识
     * 
     * @return String 底稿类名称加后缀_account
     */
    default String getAccountDataMapKey() {
        // For IncredEngine the key is "IncredEngine_account"; getSimpleName drops the package, so
        // two classes with the same simple name in different packages would write to the same key.
        return getClass().getSimpleName().concat("_account");
    }
    
    /**
     * 获取底稿标识
     * 
     * @return String 底稿类名称加后缀_summary
     */
    default String getSummaryDataMapKey() {
        return getClass().getSimpleName().concat("_summary");
    }
    
    /**
     * 获取底稿关联数据标识
     * 
     * @return String 底稿标识+后缀_relate
     */
    default String getRelateDataMapKey() {
        // Built on the summary key, e.g. "IncredEngine_summary_relate".
        return getSummaryDataMapKey().concat("_relate");
    }
    
}
