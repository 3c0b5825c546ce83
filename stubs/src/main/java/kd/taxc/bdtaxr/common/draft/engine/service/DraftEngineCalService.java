// Stand-in for the tax base module's DraftEngineCalService: an engine that computes its working
// paper and publishes the rows in its context.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEngineCalService {
    List<DynamicObject> calDraftData(EngineModel model);

    DraftEngineContext getDraftEngineContext();
}
