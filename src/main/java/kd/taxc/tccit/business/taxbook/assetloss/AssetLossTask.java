/*
 * Generates asset-loss pre-tax deduction ledger records for one tax organization and period as a
 * scheduled task. execute reads the org id, period and depreciation-use id from the job
 * parameters, resolves the accounting orgs, loads tax adjustment data and the unsynced clearance
 * bills grouped by key, then turns each group into one record through AssetLossService and saves
 * the records in batches. A default depreciation-use card must exist and at least one bill group
 * must be found; otherwise the task reports a message and ends without saving. Progress and a
 * final success or failure message are fed back to the scheduler.
 */
package kd.taxc.tccit.business.taxbook.assetloss;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 固定资产税前扣除台账生成任务
 */
public class AssetLossTask extends AbstractTask {

    private static final Log log = LogFactory.getLog(AssetLossTask.class);

    public static final String PARAM_JOB_NAME = "jobname";
    public static final String PARAM_ORG_ID = "orgId";
    public static final String PARAM_ORG_NAME = "orgName";
    public static final String PARAM_PERIOD = "period";
    public static final String PARAM_DEPREUSE_ID = "depreuseid";
    public static final String PARAM_DEPREUSE_NUMBER = "depreusenumber";
    public static final String PARAM_DEPREUSE_NAME = "depreusename";

    /**
     * Number of processed bill groups between saves. The counter is groups processed, not records
     * collected, so a batch can hold fewer records when translate returns null.
     */
    private  static final int batchsize =200;

    private ClearBillService clearBillService = new ClearBillService();
    private AssetLossService assetLossService = new AssetLossService();

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
    	feedbackProgress(0, ResManager.loadKDString("已经进入任务执行环节，开始执行任务。","AssetLossTask_0","taxc-tccit"), null);
        // These three parameters are parsed before the try block. A missing or malformed value
        // therefore ends the task with an exception instead of the failure message below.
        long taxOrgId = Long.parseLong(String.valueOf(params.get(PARAM_ORG_ID)));
        Date period = DateUtils.stringToDate2(String.valueOf(params.get(PARAM_PERIOD)));
        Long depreuse = Long.parseLong(String.valueOf(params.get(PARAM_DEPREUSE_ID)));
        try {
            // 1、获取核算组织
            List<Long> accountOrgs = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(taxOrgId).getData();
            // 2、查询纳税调整表
            Map<String, DynamicObject> accDiffMap = assetLossService.queryAccDiff(accountOrgs, period);
            // 3、查询默认折旧用途卡片
            DynamicObject defaultDepreuse = clearBillService.queryDefaultDepreuse();
            if(defaultDepreuse == null) {
                // @notranslate
            	feedbackCustomdata(ResManager.loadKDString("未查找到默认折旧用途卡片，请先维护一张默认折旧用途卡片（操作路径：固定资产>基础设置>折旧用途）。","AssetLossTask_4","taxc-tccit"));
                return;
            }
            // The default card id is passed to both the bill query and translate, alongside the
            // requested depreuse id.
            long defaultDepreuseId = defaultDepreuse.getLong("id");
            // 4、查询清理单
            Map<String, List<DynamicObject>> clearBillMap = clearBillService.queryUnSyncedData(accDiffMap, taxOrgId, accountOrgs, period, depreuse, defaultDepreuseId);
            if(EmptyCheckUtils.isEmpty(clearBillMap)) {
                // @notranslate
            	feedbackCustomdata(ResManager.loadKDString("尚未找到满足条件的清理单，请再次确认。","AssetLossTask_1","taxc-tccit"));
                return;
            }
            // 5、生成单据编号
            DynamicObject assetLoss = BusinessDataServiceHelper.newDynamicObject("tccit_asset_loss_pre_tax");
            // One code-rule number is requested per bill group, so numbers[progress] in the loop
            // lines up with the loop position. The empty-map case has already returned above.
            String[] numbers = CodeRuleServiceHelper.getBatchNumber("tccit_asset_loss_pre_tax", assetLoss, String.valueOf(taxOrgId), clearBillMap.size());
            // 6、翻译单据
            int total = clearBillMap.size();
            int progress = 0;
			List<DynamicObject> accounts = new ArrayList<>();
            for(Map.Entry<String, List<DynamicObject>> entry : clearBillMap.entrySet()) {
                List<DynamicObject>clearbills=entry.getValue();
                if(isStop()) {
                    this.stop();
                }
				DynamicObject account = assetLossService.translate(numbers[progress], accDiffMap, clearbills, taxOrgId, depreuse, defaultDepreuseId);
				if(account != null) {
					accounts.add(account);
				}
                ++progress;
				// Example: with 450 groups the records are saved at 200 and at 400, and the
				// remaining 50 are saved after the loop.
				if(progress % batchsize == 0){
					SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
					accounts.clear();
				}
                // Integer percentage: with 450 groups, a progress of 200 reports 44.
                feedbackProgress(progress * 100 / total, String.valueOf(params.get(PARAM_JOB_NAME)), null);
            }
			// Saves whatever the last partial batch collected. This runs even when the list is
			// empty, for example when the group count is a multiple of 200.
			SaveServiceHelper.save(accounts.toArray(new DynamicObject[0]));
            String orgname = String.valueOf(params.get(PARAM_ORG_NAME));
            String yearmonth = DateUtils.formatMonth(period);
            // @notranslate
            String successMsg = String.format(ResManager.loadKDString("固定资产税前扣除台账生成任务“%1$S”在“%2$S”期间已完成","AssetLossTask_2","taxc-tccit"), orgname, yearmonth);
            feedbackCustomdata(successMsg);
            // @notranslate
            log.info(String.format("固定资产税前扣除台账“%1$S”在“%2$S”期间已同步%3$s条数据", orgname, yearmonth, progress));
        } catch (Exception e) {
            String orgname = String.valueOf(params.get(PARAM_ORG_NAME));
            String yearmonth = DateUtils.formatMonth(period);
            // @notranslate
            String errorMsg = String.format(ResManager.loadKDString("固定资产税前扣除台账生成任务“%1$S”在“%2$S”期间失败","AssetLossTask_3","taxc-tccit"), orgname, yearmonth);
            log.error(errorMsg, e);
            feedbackCustomdata(errorMsg);
        }
    }

    /**
     * Wraps the text under the key message for the scheduler's custom feedback.
     */
    private void feedbackCustomdata(String message) {
        Map<String, Object> result = new HashMap<>();
        result.put("message", message);
        this.feedbackCustomdata(result);
    }

}
