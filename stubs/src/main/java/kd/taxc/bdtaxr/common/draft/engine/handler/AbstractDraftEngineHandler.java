// Stand-in for the tax base module's AbstractDraftEngineHandler: runs a draft's engines. run() calls
// the hooks init(), init(model), sort() and work(model, context) in that order; work runs the
// engines (subclasses batch them). Then, in one transaction, for every context the engines share
// it deletes what each engine published under "<Engine>_del" and saves every row list published in
// the summary and account maps (each row once), and empties the context.
package kd.taxc.bdtaxr.common.draft.engine.handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.draft.engine.service.DraftEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract class AbstractDraftEngineHandler {
    private List<DraftEngine> draftEngines = new ArrayList<>();

    public abstract void init();

    public abstract void init(EngineModel engineModel);

    public abstract void sort();

    public abstract void work(EngineModel engineModel, RequestContext mainRc) throws Exception;

    public List<DraftEngine> getDraftEngines() {
        return draftEngines;
    }

    public void setDraftEngines(List<DraftEngine> draftEngines) {
        this.draftEngines = draftEngines;
    }

    public void run(EngineModel engineModel) {
        init();
        init(engineModel);
        sort();
        try {
            work(engineModel, RequestContext.get());
        } catch (Exception e) {
            Throwable cause = e instanceof ExecutionException && e.getCause() != null ? e.getCause() : e;
            throw cause instanceof RuntimeException ? (RuntimeException) cause : new KDBizException(String.valueOf(cause));
        }
        Set<DraftEngineContext> contexts = Collections.newSetFromMap(new IdentityHashMap<>());
        for (DraftEngine engine : draftEngines) {
            contexts.add(engine.getDraftEngineContext());
        }
        try (TXHandle tx = TX.required()) {
            try {
                contexts.forEach(AbstractDraftEngineHandler::store);
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static void store(DraftEngineContext context) {
        for (Map<String, QFilter[]> del : context.getDelDataMap().values()) {
            del.forEach(DeleteServiceHelper::delete);
        }
        Set<DynamicObject> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        List<DynamicObject> rows = new ArrayList<>();
        List<List<DynamicObject>> lists = new ArrayList<>(context.getSummaryDataMap().values());
        lists.addAll(context.getAccountDataMap().values());
        for (List<DynamicObject> list : lists) {
            for (DynamicObject row : list) {
                if (row != null && seen.add(row)) {
                    rows.add(row);
                }
            }
        }
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
        context.getDelDataMap().clear();
        context.getSummaryDataMap().clear();
        context.getAccountDataMap().clear();
    }
}
