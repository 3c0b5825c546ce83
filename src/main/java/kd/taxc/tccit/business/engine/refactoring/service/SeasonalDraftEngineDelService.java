/*
 * Before draft data is deleted, builds a map from table name to the filters that select the rows
 * to delete. It stores that map in the shared DraftEngineContext under the class's simple name
 * plus "_del". Implementers supply the table list, which is empty by default, and may add more
 * entries through the last hook. Rule-fetch detail rows are also narrowed by draft purpose, and
 * the adjustment detail and record tables are added unless the operation is a refetch.
 */
package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEnginePreDelService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.IDraftTypeObserver;

/**
 * 删除底稿需处理的数据
 */
public interface SeasonalDraftEngineDelService<T extends EngineModel>
        extends DraftEnginePreDelService, IDraftTypeObserver {
    
    /**
     * 删除事件发生的前置操作
     * 
     * @param model 模型信息
     */
    default void preWorkBeforeDelDraft(EngineModel model) {
        // A later put for the same table name replaces earlier filters, so
        // putOtherFiltersDelDraftTables, which runs last, can override any entry.
        Map<String, QFilter[]> delMap = new HashMap<>();
        QFilter[] qFilters = getOrgAndDateFilters(model);
        String[] keys = getDelDraftTables(model);
        for (String key : keys) {
            if (key != null) {
                // Draft purpose defaults to "nssb" when the key is absent; it is read once per
                // table but has the same value each time.
                String rulePurpose = (String)model.getCustom().getOrDefault("draftpurpose", "nssb");
                if ("tccit_rule_fetch_detail".equals(key)){
                    // The shared org and date array is copied into a new list, so adding the
                    // purpose filter leaves the filters used for other tables unchanged.
                    List<QFilter> filtersList = new ArrayList<>(Arrays.asList(qFilters));
                    QFilter rulePurposeFilter = new QFilter("rulepurpose","=",rulePurpose);
                    if ("nssb".equals(rulePurpose)) {
                        // For "nssb", rows whose rulepurpose is a single space also match: purpose
                        // "nssb" deletes rows holding "nssb" or " ", while any other purpose
                        // deletes only its own rows.
                        rulePurposeFilter = new QFilter("rulepurpose","=",rulePurpose).or(new QFilter("rulepurpose", "=", " "));
                    }
                    filtersList.add(rulePurposeFilter);
                    delMap.put(key, filtersList.toArray(new QFilter[0]));
                } else {
                    delMap.put(key, qFilters);
                }
            }
        }
        // On a refetch the adjustment tables are left out of the delete map, which matches
        // AdjustAmountService loading those rows only during a refetch; a null custom map counts
        // as not a refetch.
        if (model.getCustom()==null||!"refetch".equals(String.valueOf(model.getCustom().get("operateType")))){
            //调整表数据处理
            putAdjustInfoDelTables(delMap, getAdjustOrgAndDateFilters(model), model);
        }
        putOtherFiltersDelDraftTables(delMap, model);
        getDraftEngineContext().getDelDataMap().put(getDelDataMapKey(), delMap);
    }
    
    /**
     * 需要删除的底稿表
     * 
     * @param model 模型信息
     * @return String[] 底稿表对象数组
     */
    default String[] getDelDraftTables(EngineModel model) {
        return new String[0];
    }
    
    /**
     * 备案表处理
     *
     * @param delMap
     * @param qFilters
     */
    default void putAdjustInfoDelTables(Map<String, QFilter[]> delMap, QFilter[] qFilters, EngineModel model) {
        // The adjustment detail and adjustment record tables get the same filter array, and their
        // names come from the draft type object derived from the model's custom map.
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getAdjustDetail().getNumber(), qFilters);
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getAdjustRecord().getNumber(), qFilters);
    }
    
    /**
     * 获取删除底稿底稿标识
     * 
     * @return String 底稿名称加后缀_del
     */
    default String getDelDataMapKey() {
        return getClass().getSimpleName().concat("_del");
    }
    
    /**
     * 获取删除底稿查询信息
     * 
     * @param model 模型信息
     * @return QFilter[] 删除底稿使用的条件
     */
    default QFilter[] getOrgAndDateFilters(EngineModel model) {
        // 组织
        String orgId = model.getOrgId();
        // orgId must be a numeric string; Long.parseLong throws NumberFormatException otherwise,
        // including on null.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        // 计算开始时间
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        // Rows are selected by range, starting on or after the model start and ending on or before
        // the value from DateUtils.getDayLast, unlike AdjustAmountService, which matches the
        // period exactly.
        QFilter q2 = new QFilter("skssqq", ">=", startDate);
        // 计算结束时间
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[] {q1, q2, q3};
    }
    
    /**
     * 获取删除底稿查询信息
     * 
     * @param model 模型信息
     * @return QFilter[] 删除底稿使用的条件
     */
    default QFilter[] getAdjustOrgAndDateFilters(EngineModel model) {
        // 组织
        String orgId = model.getOrgId();
        // Same conditions as getOrgAndDateFilters, built separately so the adjustment tables'
        // filters can be overridden without changing the draft tables' filters.
        QFilter q1 = new QFilter("org", "=", Long.parseLong(orgId));
        // 计算开始时间
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        QFilter q2 = new QFilter("skssqq", ">=", startDate);
        // 计算结束时间
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        QFilter q3 = new QFilter("skssqz", "<=", DateUtils.getDayLast(endDate));
        return new QFilter[] {q1, q2, q3};
    }
    
    /**
     * 放入其他的删除底稿使用的条件
     * 
     * @param delMap 底稿删除使用的过滤器
     * @param model 模型信息
     */
    default void putOtherFiltersDelDraftTables(Map<String, QFilter[]> delMap, EngineModel model) {
    }
    
}
