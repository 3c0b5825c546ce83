// Stand-in for the tax base module's DraftEngineRuleFetchService: an engine that fetches the source
// rows of a rule.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngineRuleFetchService {
    List<DynamicObject> getRuleSourceData(EngineModel model, DynamicObject rule);
}
