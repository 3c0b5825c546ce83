package kd.taxc.tccit.business.engine.refactoring.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

/**
 * 底稿取数规则
 */
public interface SeasonalDraftEngineRuleService {

    /**
     * 当前组织（custom currentOrg，缺省为模型组织）适用的共享及私有规则
     */
    List<DynamicObject> getRules(EngineModel model);
}
