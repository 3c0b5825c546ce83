// Stand-in for the tax base module's DraftEnginePreDelService: an engine that publishes, before it
// computes, which stored rows its run replaces.
package kd.taxc.bdtaxr.common.draft.engine.service;

import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public interface DraftEnginePreDelService {
    void preWorkBeforeDelDraft(EngineModel model);

    DraftEngineContext getDraftEngineContext();
}
