/*
 * Runs the year draft summary upgrade in chunks for a collection of draft records. getValue splits
 * the collection into consecutive lists of at most 10, and executor handles one such list. For
 * each distinct org and period, executor calls the upgrade service once per entity name in
 * metaData and then sets the draft's fdataversion to '1', all inside one transaction scope per
 * draft. The enum map and the dynamic row list are only passed through to the service.
 */
package kd.taxc.tccit.business.upgrade;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.threadpools.Task;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YearDraftSumUpgradeTask extends Task<List<DynamicObject>> {
    private static final Log logger = LogFactory.getLog(YearDraftSumUpgradeTask.class);
    /**
     * One service instance per task, used for every draft the task handles.
     */
    private YearDraftSummaryUpgradeService yearDraftSummaryUpgradeService = new YearDraftSummaryUpgradeService();
    private DynamicObjectCollection collection;
    /**
     * Only the keys are read here; each key is an entity name handed to the service.
     */
    private Map<String, String> metaData;
    private Map<String, Map<String, String>> yearDraftSummaryEnumMap;
    private List<String> dynamicRows;

    public YearDraftSumUpgradeTask(DynamicObjectCollection collection, Map<String, String> metaData, Map<String, Map<String, String>> yearDraftSummaryEnumMap, List<String> dynamicRows) {
        this.collection = collection;
        this.metaData = metaData;
        this.yearDraftSummaryEnumMap = yearDraftSummaryEnumMap;
        this.dynamicRows = dynamicRows;
    }


    public List<List<DynamicObject>> getValue() {
        // Guava partitioning gives consecutive sublists of 10 with the last possibly shorter; 25
        // drafts give lists of 10, 10 and 5.
        return Lists.partition(collection, 10);
    }

    @Override
    public List<DynamicObject> executor(List<DynamicObject> list) {
        // This map is local to one call, so duplicates are skipped only within the same chunk; the
        // same org and period appearing in two chunks is processed twice.
        Map<String, String> draftUniqueMap = new HashMap<>(16);
        for (DynamicObject dynamicObject : list) {
            Date fskssqq = dynamicObject.getDate("startdate");
            Date fskssqz = dynamicObject.getDate("enddate");
            String key = dynamicObject.getString("org") + "_" + DateUtils.format(fskssqq) + "_" + DateUtils.format(fskssqz);
            String sbbid = dynamicObject.getString("id");
            // The key joins org, start date and end date with underscores; the first draft with a
            // given key is processed, and later drafts with the same key are skipped.
            if (draftUniqueMap.containsKey(key)) {
                continue;
            }
            draftUniqueMap.put(key, sbbid);
            Long forgid = dynamicObject.getLong("org");
            // Each draft gets its own TX.required scope, so the service calls and the version
            // update for that draft succeed or roll back together.
            try (TXHandle handle = TX.required()) {
                try {
                    for (String entityName : metaData.keySet()) {
                        yearDraftSummaryUpgradeService.upgradeByYearDraftSummaryEnum(entityName, forgid, fskssqq, fskssqz, sbbid, yearDraftSummaryEnumMap, dynamicRows);
                    }
                    // Runs after all entity upgrades, marking the draft as done through a
                    // one-element batch.
                    String updateDraftSQL = "UPDATE t_tctb_draft_main SET fdataversion='1' WHERE fid =?";
                    Object[] param = { Long.valueOf(sbbid) };
                    List<Object[]> paramList = new ArrayList<>(16);
                    paramList.add(param);
                    yearDraftSummaryUpgradeService.executeBatch(updateDraftSQL, paramList);
                } catch (Exception ex) {
                    handle.markRollback();
                    logger.error("YearDraftSummaryUpgradeService sbbid=" + sbbid);
                    logger.error("YearDraftSummaryUpgradeService error", ex);
                    // Rethrowing ends the loop, so drafts after the failing one in this chunk are
                    // not processed.
                    throw ex;
                }
            }
        }
        return null;
    }
}
