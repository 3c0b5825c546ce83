/*
 * Starts a background asset-loss sync from a dialog. On OK it reads the org, period and
 * depreciation use, checks for a sync already running, and builds the job parameters. It then
 * dispatches the task through the job form of the parent view and closes the dialog. When the job
 * ends, the list's callback is called with the key "taskcloseback".
 */
package kd.taxc.tccit.formplugin.taxbook;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.taxbook.assetloss.AssetLossTask;
import kd.taxc.tccit.business.taxbook.assetloss.AssetLossTaskService;

/**
 * 资产损失税前扣除管理-同步数据 dialog: on OK the org and period must have no sync running, then the
 * ledger generation task runs under the guard's job name and its end comes back to the list as
 * "taskcloseback".
 */
public class AssetLossSyncDataPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnok";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration the OK button's clicks never reach click().
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // Org, period and depreciation use must be filled before OK; their ids are read without a
        // null check.
        if (BTN_OK.equals(((Control) evt.getSource()).getKey())) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            Date period = (Date) this.getModel().getValue("period");
            DynamicObject depreuse = (DynamicObject) this.getModel().getValue("depreuse");
            long orgId = org.getLong("id");
            AssetLossTaskService taskService = new AssetLossTaskService();
            // The running-task check comes before the job is built, so a second sync of the same
            // org and period is stopped before dispatch.
            taskService.checkOnlyOneTaskRun(orgId, period);
            // The same job name goes into the params and into JobInfo, so the task and later
            // checks identify this sync by it.
            String jobName = taskService.getJobName(orgId, period);
            Map<String, Object> params = new HashMap<>();
            params.put(AssetLossTask.PARAM_ORG_ID, orgId);
            params.put(AssetLossTask.PARAM_ORG_NAME, org.getString("name"));
            // The period is passed as a formatted string, not a Date.
            params.put(AssetLossTask.PARAM_PERIOD, DateUtils.format(period));
            params.put(AssetLossTask.PARAM_DEPREUSE_ID, depreuse.getLong("id"));
            params.put(AssetLossTask.PARAM_JOB_NAME, jobName);
            JobInfo jobInfo = new JobInfo();
            jobInfo.setName(jobName);
            jobInfo.setTaskClassname(AssetLossTask.class.getName());
            jobInfo.setParams(params);
            JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
            // The callback names the list class, so the task's end reaches AssetLossPreTaxList and
            // not this dialog.
            jobFormInfo.setCloseCallBack(new CloseCallBack(AssetLossPreTaxList.class.getName(), "taskcloseback"));
            // Dispatching to the parent view keeps the job form alive after this dialog closes.
            JobForm.dispatch(jobFormInfo, this.getView().getParentView());
            this.getView().close();
        }
    }
}
