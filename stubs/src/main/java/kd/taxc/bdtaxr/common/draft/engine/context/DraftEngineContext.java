// Stand-in for the tax base module's DraftEngineContext: what the engines of one run publish for
// each other and for the handler. Keys are "<Engine>_summary", "_summary_relate", "_account" (lists
// of rows to save) and "<Engine>_del" (entity -> delete filters). Thread-safe, engines run in
// parallel.
package kd.taxc.bdtaxr.common.draft.engine.context;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class DraftEngineContext {
    private final Map<String, List<DynamicObject>> summaryDataMap = new ConcurrentHashMap<>();
    private final Map<String, List<DynamicObject>> accountDataMap = new ConcurrentHashMap<>();
    private final Map<String, Map<String, QFilter[]>> delDataMap = new ConcurrentHashMap<>();

    public Map<String, List<DynamicObject>> getSummaryDataMap() {
        return summaryDataMap;
    }

    public Map<String, List<DynamicObject>> getAccountDataMap() {
        return accountDataMap;
    }

    public Map<String, Map<String, QFilter[]>> getDelDataMap() {
        return delDataMap;
    }
}
