// Stand-in for the tax base module's DraftEngine: one working-paper engine of a draft run. The
// handler hands it the request context and its own copy of the model and runs it (a Callable on
// the thread pool): first the engine publishes what its run replaces (DraftEnginePreDelService),
// then it computes and publishes its rows (DraftEngineCalService), both into the shared context.
package kd.taxc.bdtaxr.common.draft.engine.service;

import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract class DraftEngine implements Callable<Object> {
    private final DraftEngineContext draftEngineContext;
    private RequestContext ctx;
    private EngineModel engineModel;

    protected DraftEngine(DraftEngineContext draftEngineContext) {
        this.draftEngineContext = draftEngineContext;
    }

    public DraftEngineContext getDraftEngineContext() {
        return draftEngineContext;
    }

    public void setCtx(RequestContext ctx) {
        this.ctx = ctx;
    }

    public void setEngineModel(EngineModel engineModel) {
        this.engineModel = engineModel;
    }

    @Override
    public Object call() {
        if (this instanceof DraftEnginePreDelService) {
            ((DraftEnginePreDelService) this).preWorkBeforeDelDraft(engineModel);
        }
        if (this instanceof DraftEngineCalService) {
            return ((DraftEngineCalService) this).calDraftData(engineModel);
        }
        return null;
    }
}
