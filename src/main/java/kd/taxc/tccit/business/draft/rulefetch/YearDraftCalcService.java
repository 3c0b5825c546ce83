/*
 * Runs the annual rule-based fetch for one org and period and replaces the stored results. A
 * policy is resolved first, either from a serialized confirmation payload or by looking it up by
 * org and dates, and its tree entries decide which orgs go into the parameter map. That map feeds
 * an EngineModel, which YearAccEngine runs outside any transaction. Inside a single transaction
 * the engine's prior data is then deleted and the batches it collected are saved with the
 * requested data status. The private helpers must run in this order, because the org list depends
 * on the resolved policy and the model is built from the finished map.
 */
package kd.taxc.tccit.business.draft.rulefetch;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.common.utils.SmalltoolsUtils;

import org.apache.commons.collections.CollectionUtils;

public class YearDraftCalcService {

    private static final Log logger = LogFactory.getLog(YearDraftCalcService.class);

    /**
     * A non-blank policyComfirmData is deserialized as a tccit_policy_confirm entity. Otherwise
     * the policy is looked up, which needs orgId to parse as a long and both dates to be strings
     * that DateUtils.stringToDate2 accepts.
     */
    private Map<String, Object> getCustomParamsInfos(String orgId, String startdate, String enddate, String declaretype,
                                                     Boolean removeAdjustByHand, String policyComfirmData) {
        DynamicObject policy = StringUtil.isNotBlank(policyComfirmData) ? DynamicObjectUtils.serializeToDataEntity(policyComfirmData,"tccit_policy_confirm") : YearPolicyService.getPolicy(Long.valueOf(Long.parseLong(orgId)), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
        Map<String, Object> customParams = new HashMap<>(16);
        // The org list is derived from the same policy object that is stored under "policy", so
        // the two never disagree.
        customParams.put("orglist", getYearPolicyOrgList(orgId, startdate, enddate,policy));
        customParams.put("orgid", orgId);
        customParams.put("skssqq", startdate);
        customParams.put("skssqz", enddate);
        customParams.put("policy", policy);
        customParams.put("declaretype", declaretype);
        customParams.put("remove_adjust_by_hand", removeAdjustByHand);
        return customParams;
    }

    /**
     * Org and period reach the model through its constructor, and only four map entries become
     * customs. The policy object itself is not copied. policyComfirmData falls back to an empty
     * string when the map lacks it.
     */
    private EngineModel createEngineModel(Map<String, Object> customParams, String orgid, String startdate, String enddate) {
        EngineModel engineModel=new EngineModel(orgid, startdate, enddate);
        engineModel.addCustom("orglist", customParams.get("orglist"));
        engineModel.addCustom("declaretype", customParams.get("declaretype"));
        engineModel.addCustom("remove_adjust_by_hand", customParams.get("remove_adjust_by_hand"));
        engineModel.addCustom("policyComfirmData", customParams.getOrDefault("policyComfirmData",""));
        return engineModel;
    }

    /**
     * With a null policy the list stays empty rather than holding orgId. With a policy it lists
     * every tree entry's taxorg_id, for example entries 101 and 102 give ["101","102"], and only
     * an entry-less policy falls back to [orgId].
     */
    private List<String> getYearPolicyOrgList(String orgId, String startdate, String enddate,DynamicObject policy) {
        // 年度规则涉及到的组织
        List<String> orglist = new ArrayList<>();
        if (policy != null) {
            DynamicObjectCollection treeentryentity = policy.getDynamicObjectCollection("treeentryentity");
            orglist = treeentryentity.stream().map(e -> e.getString("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(orglist)) {
                orglist.add(orgId);
            }
        }
        return orglist;
    }

    /**
     * Expects string values for orgId, startdate, enddate and declaretype in params. datastatus
     * defaults to "1" and policyComfirmData to "". remove_adjust_by_hand may be absent and is then
     * passed on as null.
     */
    public void execute(Map<String, Object> params) throws KDException {
        Instant start = Instant.now();
        String orgId = (String) params.get("orgId");
        String startdate = (String) params.get("startdate");
        String enddate = (String) params.get("enddate");
        String declaretype = (String) params.get("declaretype");
        String datastatus = (String) params.getOrDefault("datastatus", "1");
        Boolean removeAdjustByHand = (Boolean) params.get("remove_adjust_by_hand");
        String policyComfirmData = (String) params.getOrDefault("policyComfirmData", "");
        Map<String, Object> customParamsInfos = getCustomParamsInfos(orgId, startdate, enddate, declaretype, removeAdjustByHand,policyComfirmData);
        // Stored in the map so that createEngineModel can forward the payload into the model's
        // customs.
        customParamsInfos.put("policyComfirmData", policyComfirmData);
        EngineModel engineModel = createEngineModel(customParamsInfos, orgId, startdate, enddate);
        SmalltoolsUtils.printTimeAndThread("year engine start calc");
        YearAccEngine yearAccEngine = new YearAccEngine();
        // The engine run is not inside the transaction. A failure here leaves existing data
        // untouched, since nothing has been deleted yet.
        yearAccEngine.runEngine(engineModel);
        Instant t1 = Instant.now();
        logger.info("年报执行引擎耗时：" + Duration.between(start, t1).toMillis());
        // Each inner list is one batch and is persisted by a single save call.
        CopyOnWriteArrayList<List<DynamicObject>> saveDetails = yearAccEngine.getSaveDetails();
        try (TXHandle h = TX.required()) {
            try {
                // Added before deleteData so that the deletion receives the same status the saved
                // rows will carry.
                engineModel.addCustom("datastatus", datastatus);
                yearAccEngine.deleteData(engineModel);
                Instant t2 = Instant.now();
                logger.info("年报执行删除耗时：" + Duration.between(t1, t2).toMillis());
                saveDetails.stream().forEach(s -> {
                    s.forEach(d -> {
                        // Only objects whose type defines datastatus are restamped. Any other
                        // object is saved with whatever the engine set.
                        if (d.containsProperty("datastatus")) {
                            d.set("datastatus", datastatus);
                        }
                    });
                    SaveServiceHelper.save(s.toArray(new DynamicObject[0]));
                });
                Instant t3 = Instant.now();
                logger.info("年报执行保存耗时：" + Duration.between(t2, t3).toMillis());
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        Instant end = Instant.now();
        logger.info("年报规则取数：==========================cost:" + Duration.between(start, end).toMillis());
    }
}
