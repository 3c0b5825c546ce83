/*
 * Runs the annual tax adjustment calculation as a scheduled task. execute builds a parameter map
 * through getCustomParamsInfos, narrows it to an EngineModel, and lets YearAccEngine compute the
 * rows. It then deletes the period's old data and saves the collected rows inside one transaction.
 * Afterwards it runs CalcSummery over the same parameter map to refresh the summaries, and it logs
 * the time taken by each phase.
 */
package kd.taxc.tccit.business.calc;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.impl.CalcSummery;
import kd.taxc.tccit.business.engine.YearAccEngine;
import kd.taxc.tccit.business.policy.YearPolicyService;
import kd.taxc.tccit.common.utils.SmalltoolsUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * 年度取数任务
 */
public class YearCalcTask extends AbstractCalcTask {

	private static final Log logger = LogFactory.getLog(YearCalcTask.class);

	/**
	 * The map is shared by the engine model and the summary observers; it carries the period as
	 * skssqq/skssqz and the annual policy, which is looked up here and again inside
	 * getYearPolicyOrgList.
	 */
	public Map<String,Object> getCustomParamsInfos(String orgId, String startdate, String enddate, String declaretype, Boolean remove_adjust_by_hand) {
		Map<String,Object> customParams = new HashMap<>(16);
		customParams.put("orglist", this.getYearPolicyOrgList(orgId, startdate, enddate));
		customParams.put("orgid", orgId);
		customParams.put("skssqq", startdate);
        customParams.put("skssqz", enddate);
        customParams.put("policy",YearPolicyService.getPolicy(Long.parseLong(orgId),
                DateUtils.stringToDate2(startdate),
                DateUtils.stringToDate2(enddate)));
        customParams.put("declaretype", declaretype);
        customParams.put("remove_adjust_by_hand", remove_adjust_by_hand);
        return customParams;
	}
	
	/**
	 * Only orglist, declaretype and remove_adjust_by_hand reach the engine; the policy and period
	 * keys stay in the map used by the summary step.
	 */
	private EngineModel createEngineModel(Map<String,Object> customParams,String orgid, String startdate, String enddate) {
		EngineModel model = new EngineModel(orgid, startdate, enddate);
		model.addCustom("orglist", customParams.get("orglist"));
		model.addCustom("declaretype", customParams.get("declaretype"));
		model.addCustom("remove_adjust_by_hand", customParams.get("remove_adjust_by_hand"));
		return model;
	}

	/**
	 * Returns the taxorg_id of each policy tree entry, e.g. entries for orgs 11 and 12 give
	 * ["11","12"]; with no policy the list is empty, and with an empty tree it holds only orgid.
	 */
	private List<String> getYearPolicyOrgList(String orgid, String startdate, String enddate) {

		List<String> orglist = new ArrayList<>();
		DynamicObject policy = YearPolicyService.getPolicy(Long.parseLong(orgid), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
		if (null != policy) {
			DynamicObjectCollection treeentryentity = policy.getDynamicObjectCollection("treeentryentity");
			// 策略无详细内容时，取本组织
			orglist = treeentryentity.stream().map(e -> e.getString("taxorg_id")).collect(Collectors.toList());
			if (CollectionUtils.isEmpty(orglist)) {
				orglist.add(orgid);
			}
		}
		return orglist;
	}
	@Override
	public void execute(RequestContext requestContext, Map<String, Object> customParams) throws KDException {
		Instant start = Instant.now();
		feedbackProgress(5, ResManager.loadKDString("数据计算中，请稍候。", "YearCalcTask_0", "taxc-tccit", new Object[0]), null);
		// The org id is read under "orgId" and must parse as a long when the policy is looked up.
		String orgId = (String)customParams.get("orgId");
		String startdate = (String)customParams.get("startdate");
		String enddate = (String)customParams.get("enddate");
		String declaretype = (String)customParams.get("declaretype");
		Boolean remove_adjust_by_hand = (Boolean)customParams.get("remove_adjust_by_hand");
		String calcType = (String)customParams.get("calcType");
		String focuspage = (String)customParams.get("focuspage");
		
		Map<String,Object> customParamsInfos = getCustomParamsInfos(orgId, startdate, enddate, declaretype, remove_adjust_by_hand);
		
		EngineModel model = this.createEngineModel(customParamsInfos, orgId, startdate, enddate);
		// 复制并设置 requestContext
        RequestContext.copyAndSet(requestContext);
        // 执行年度取数引擎
        SmalltoolsUtils.printTimeAndThread("year engine start calc");
        // The engine is handed this task and keeps the rows it builds, which are read back below
        // through getSaveDetails.
        YearAccEngine yearAccEngine = new YearAccEngine(this);
        yearAccEngine.runEngine(model);
        Instant t1 = Instant.now();
        logger.info("年报执行引擎耗时：" + Duration.between(start,t1).toMillis());
        CopyOnWriteArrayList<List<DynamicObject>> saveDetails = yearAccEngine.getSaveDetails();
        // Delete and save share one required transaction: any failure marks it for rollback and is
        // rethrown, so the old rows are removed only if the new ones are saved too.
        try(TXHandle h = TX.required()){
            try {
                yearAccEngine.deleteData(model);
                Instant t2 = Instant.now();
                logger.info("年报执行删除耗时：" + Duration.between(t1,t2).toMillis());

                // Each inner list is saved as one batch, in list order.
                saveDetails.stream().forEach(s-> SaveServiceHelper.save(s.toArray(new DynamicObject[0])));
                Instant t3 = Instant.now();
                logger.info("年报执行保存耗时：" + Duration.between(t2,t3).toMillis());
            }catch (Throwable t){
                h.markRollback();
                throw t;
            }
        }
		
        // The summary refresh that follows runs after the transaction has closed and receives the
        // full parameter map, including policy and orglist.
        Instant end = Instant.now();
		logger.info("年报规则取数："+"==========================cost:"+Duration.between(start,end).toMillis());
        //更新汇总表
        new CalcSummery(this).notifyObservers(customParamsInfos);
        feedbackProgress(100,null,null);
        Map<String, Object> customData = new HashMap<>(16);
        customData.put("success", "true");
        customData.put("orgid", orgId);
        customData.put("skssqq", startdate);
        customData.put("skssqz", enddate);
        customData.put("calcType", calcType);
        // calcType and focuspage are passed back unchanged.
        customData.put("focuspage",  focuspage);
        this.feedbackCustomdata(customData);
	}
}
