// Stand-in for the tax base module's AbstractDraftReportPlugin: the step wizard of an annual
// (report-based) working paper. The wizard form has org, skssqq, skssqz and draftnumber; each step
// shows an inner page in the container "tabcontent", its form id read from the wizard form's
// metadata ("form": {"steps": {"1": "<formId>", ...}}, pages beyond the steps, such as a branch
// page, included). The draft main bill (StatusUtils, template getTemplateType()) keeps the step
// reached ("status") and billstatus A/B/C. Hooks in order:
// afterCreateNewData: org/skssqq/skssqz from the "orgid"/"skssqq"/"skssqz" params, cached, then
// loadData (the plug-in shows its first page); propertyChanged on org/dates re-caches.
// showInnerTbPage(page, org, calcType): beforeShowInnerTbPage gates; calcType "recalc" first
// resets the draft (deleteAllDraftData, step 1); the page gets orgid/skssqq/skssqz/templatetype
// and createCustomParams; page 1 gets the stored record of queryDynamicObject as its pk (VIEW).
// Toolbar: next -> lastOrNextStep: checkBeforeNextStep, leaving step 1 saves its page and creates
// the draft (number getNumberPrefix()), then runEngineBeforeNextStep when the step was not reached
// yet (a hook that sets asyn "1" dispatched the task with showInnerPage, whose end shows the page);
// forward -> previous step; recalc/refetch -> confirm (getMsg / refetch text), refetch + Yes runs
// the task again (calcType "refetch"); save -> save() (the shown page's save); regetdata ->
// reGetData() (refresh of the shown page); close -> close. showInnerPage dispatches
// getTaskClassName() (JobUtils) with orgId, startdate, enddate, declaretype, remove_adjust_by_hand,
// calcType, focuspage, policyComfirmData and calls taskEndCallBack with its TaskInfo.
package kd.taxc.bdtaxr.formplugin.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.job.JobUtils;

public abstract class AbstractDraftReportPlugin extends AbstractFormPlugin {
    private static final String PURPOSE = "nssb";
    private Map<String, String> declarePageMap = new LinkedHashMap<>();

    public void setDeclarePageMap(Map<String, String> declarePageMap) { this.declarePageMap = declarePageMap; }

    public Map<String, String> getDeclarePageMap() { return declarePageMap; }

    // ---- hooks ----
    public abstract String getTemplateType();

    protected void loadData(Date startDate, Date endDate) { showInnerTbPage("1", getPageCache().get("orgid"), ""); }

    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        return new HashMap<>();
    }

    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focuspage) { return true; }

    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {}

    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {}

    protected String[] getTaxLimits() { return new String[]{"year"}; }

    protected DeclareRequestModel setRequestModel(DeclareRequestModel requestModel) { return requestModel; }

    protected QFilter getDeclareMainQueryParams() { return null; }

    protected String getJobName() { return getTaskClassName(); }

    protected String getTaskClassName() { return null; }

    public void taskEndCallBack(TaskInfo taskInfo) {}

    protected String getNumberPrefix() { return "DG"; }

    protected String getMsg() { return "重置底稿将导致原有底稿数据被清空，是否要执行此操作？"; }

    public String getAttachmentFieldName() { return null; }

    public String getAttachmentPanelName() { return null; }

    public boolean beforeShowInnerTbPage(String focuspage, String orgid, String skssqq, String skssqz) { return true; }

    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) {
        return null;
    }

    protected void setButtonVisible(String focuspage) {
        getView().setVisible(!"1".equals(focuspage), "forward");
        getView().setVisible(declarePageMap.containsKey(String.valueOf(Integer.parseInt(focuspage) + 1)), "next");
    }

    /** Saves the shown page. */
    public void save() {
        IFormView page = getView().getView(getPageCache().get("declarepageid"));
        if (page != null) {
            page.invokeOperation("save");
        }
    }

    /** Fetches the shown page's data again. */
    protected void reGetData() {
        IFormView page = getView().getView(getPageCache().get("declarepageid"));
        if (page != null) {
            page.invokeOperation("refresh");
        }
    }

    // ---- form events ----
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        if (params.get("orgid") != null) {
            getModel().setValue("org", Long.parseLong(String.valueOf(params.get("orgid"))));
        }
        getModel().setValue("skssqq", DateUtils.stringToDate((String) params.get("skssqq")));
        getModel().setValue("skssqz", DateUtils.stringToDate((String) params.get("skssqz")));
        cachePeriod();
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        if (getPageCache().get("orgid") != null && isValidDates(start, end)) {
            loadData(start, end);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if ("org".equals(name) || "skssqq".equals(name) || "skssqz".equals(name)) {
            cachePeriod();
        }
    }

    private void cachePeriod() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        if (org != null) {
            getPageCache().put("orgid", String.valueOf(org.getPkValue()));
        }
        getPageCache().put("skssqq", start == null ? null : DateUtils.format(start));
        getPageCache().put("skssqz", end == null ? null : DateUtils.format(end));
        DynamicObject draft = queryDraft(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"));
        getPageCache().put("cache_billstatus", draft == null ? "A" : draft.getString("billstatus"));
        getModel().beginInit();
        getModel().setValue("draftnumber", draft == null ? null : draft.getString("billno"));
        getModel().endInit();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        switch (evt.getItemKey()) {
            case "next":
            case "forward":
                lastOrNextStep(evt.getItemKey());
                break;
            case "recalc":
                getView().showConfirm(getMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("recalc", this));
                break;
            case "refetch":
                getView().showConfirm("重新取数将按规则重新获取底稿数据，是否继续？", MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refetch", this));
                break;
            case "save":
                save();
                break;
            case "regetdata":
                reGetData();
                break;
            case "close":
                getView().close();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if (e.getResult() != MessageBoxResult.Yes) {
            return;
        }
        String org = getPageCache().get("orgid");
        if ("recalc".equals(e.getCallBackId())) {
            showInnerTbPage("1", org, "recalc");
        } else if ("refetch".equals(e.getCallBackId())) {
            getPageCache().put("operateType", "refetch");
            showInnerPage(org, getPageCache().get("skssqq"), getPageCache().get("skssqz"), false, getPageCache().get("policyComfirmData"));
        }
    }

    /** Asks whether to leave unsaved work; Yes comes back to confirmCallBack with the key. */
    protected void ReConfirmTips(String key) {
        getView().showConfirm("当前数据尚未保存，是否继续？", MessageBoxOptions.OKCancel, new ConfirmCallBackListener(key, this));
    }

    /** Moves to the previous ("forward") or next ("next") step. */
    protected void lastOrNextStep(String itemKey) {
        String org = getPageCache().get("orgid");
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        int focus = Integer.parseInt(getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage"));
        if ("forward".equals(itemKey)) {
            if (focus > 1) {
                showInnerTbPage(String.valueOf(focus - 1), org, "");
            }
            return;
        }
        String target = String.valueOf(focus + 1);
        if (!declarePageMap.containsKey(target)) {
            return;
        }
        String status = StatusUtils.getStatus(getTemplateType(), org, start, end, PURPOSE);
        if (!checkBeforeNextStep(org, start, end, status, target)) {
            return;
        }
        if (focus == 1) {
            IFormView page = getView().getView(getPageCache().get("declarepageid"));
            if (page != null && page.getFormShowParameter().getStatus() != OperationStatus.VIEW) {
                page.invokeOperation("save");
            }
            if (queryDraft(getTemplateType(), org, start, end) == null) {
                DynamicObject created = StatusUtils.createStatus(getTemplateType(), org, start, end, "1", PURPOSE, null);
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(created.get("id"), StatusUtils.entity(PURPOSE));
                bill.set("billno", getNumberPrefix() + "-" + DateUtils.format(DateUtils.stringToDate(end), "yyyy") + "-" + bill.getPkValue());
                SaveServiceHelper.save(new DynamicObject[]{bill});
                getView().showSuccessNotification("已创建底稿“" + bill.getString("billno") + "”。");
                cachePeriod();
            }
        }
        boolean reached = Integer.parseInt(status == null || status.isEmpty() ? "0" : status) >= focus + 1;
        DraftPluginDto dto = new DraftPluginDto(org, start, end, status, target, getPageCache().get("operateType"));
        dto.setPolicyConfirmData(getPageCache().get("policyComfirmData"));
        if (!reached) {
            StatusUtils.updateStatus(getTemplateType(), org, start, end, target, PURPOSE);
            runEngineBeforeNextStep(dto);
        }
        if (!"1".equals(dto.getAsyn())) {
            showInnerTbPage(target, org, "");
        }
    }

    /** Back to showing the current step in view mode. */
    protected void doCancel(String key) {
        String focus = getPageCache().get("focuspage");
        showInnerTbPage(focus == null ? "1" : focus, getPageCache().get("orgid"), "");
    }

    /** Shows a page in "tabcontent" and makes it the focus page; calcType "recalc" resets the draft first. */
    protected void showInnerTbPage(String page, String orgid, String calcType) {
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        if (!beforeShowInnerTbPage(page, orgid, start, end)) {
            return;
        }
        if ("recalc".equals(calcType)) {
            deleteAllDraftData(getTemplateType(), orgid, start, end);
            StatusUtils.updateStatus(getTemplateType(), orgid, start, end, "1", PURPOSE);
        }
        JSONObject steps = EntityMetadataCache.getRawMetadata(getView().getFormShowParameter().getFormId()).getJSONObject("form").getJSONObject("steps");
        FormShowParameter p = "1".equals(page) ? new BillShowParameter() : new FormShowParameter();
        p.setFormId(steps.getString(page));
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("tabcontent");
        Map<String, Object> params = p.getCustomParams();
        params.put("orgid", orgid);
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("templatetype", getTemplateType());
        params.put("calcType", calcType);
        String status = StatusUtils.getStatus(getTemplateType(), orgid, start, end, PURPOSE);
        params.putAll(createCustomParams(orgid, start, end, status, page));
        DynamicObject stored = "1".equals(page) ? queryDynamicObject(page, getTemplateType(), orgid, start, end) : null;
        p.setPkId(stored == null ? null : stored.get("id"));
        p.setStatus(stored == null ? OperationStatus.ADDNEW : OperationStatus.VIEW);
        DynamicObject draft = queryDraft(getTemplateType(), orgid, start, end);
        DeclareRequestModel request = setRequestModel(new DeclareRequestModel());
        if (request != null && draft != null) {
            request.setBillNo(draft.getString("billno"));
            getPageCache().put("declareRequest", SerializationUtils.toJsonString(request));
        }
        getPageCache().put("focuspage", page);
        getPageCache().put("declarepageid", p.getPageId());
        getView().showForm(p);
        setButtonVisible(page);
    }

    /** Runs the wizard's task for the org and period; its end calls taskEndCallBack. */
    protected void showInnerPage(String orgId, String startdate, String enddate, boolean removeAdjustByHand, String policyComfirmData) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgId", orgId);
        params.put("startdate", startdate);
        params.put("enddate", enddate);
        params.put("declaretype", getPageCache().get("declaretype"));
        params.put("remove_adjust_by_hand", removeAdjustByHand);
        params.put("calcType", "refetch".equals(getPageCache().get("operateType")) ? "refetch" : "nextstep");
        params.put("focuspage", getPageCache().get("focuspage"));
        params.put("policyComfirmData", policyComfirmData);
        getPageCache().remove("operateType");
        TaskInfo info = ScheduleServiceHelper.queryTask(JobUtils.dispatch(getView(), params, getJobName(), getTaskClassName()));
        if (info.isFailure()) {
            getView().showErrorNotification("后台任务失败：" + info.getDesc());
            return;
        }
        taskEndCallBack(info);
    }

    /** The stored draft main bill of the period (id, billno, billstatus, status), or null. */
    protected DynamicObject queryDraft(String templateType, String orgId, String startdate, String enddate) {
        return orgId == null || startdate == null || enddate == null ? null
                : StatusUtils.queryOne(templateType, orgId, startdate, enddate, PURPOSE);
    }

    /** The entity of the draft main bill, for the operation log. */
    protected String getEntity(String templateType) {
        return StatusUtils.entity(PURPOSE);
    }

    /** Both dates given and in order; otherwise an error is shown. */
    protected boolean isValidDates(Date start, Date end) {
        if (start == null || end == null || start.after(end)) {
            getView().showErrorNotification("请选择正确的所属税期。");
            return false;
        }
        return true;
    }
}
