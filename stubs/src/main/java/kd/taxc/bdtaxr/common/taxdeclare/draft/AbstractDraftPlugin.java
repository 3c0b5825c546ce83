// Stand-in for the tax base module's AbstractDraftPlugin: the step wizard of a draft (working
// paper). The wizard form has org, skssqq, skssqz and draftnumber; each step shows an inner page in
// the container "tabcontent", its form id read from the wizard form's metadata
// ("form": {"steps": {"1": "<formId>", ...}}). The draft main bill (StatusUtils) keeps the step
// reached ("status") and billstatus A/B/C. Toolbar items: next/forward move between steps (next
// runs checkBeforeNextStep, creates the draft on leaving step 1, saves step 1's page, runs
// runEngineBeforeNextStep, whose dispatched task ends in taskEndCallBack); recalc asks to reset
// (deleteAllDraftData, back to step 1); refetch asks and leaves the rest to the plug-in;
// exportsheet -> export(); newjtd -> newJtd(); edit -> markEditStatus(). Operations submit,
// unsubmit, audit and unaudit move the draft bill's billstatus.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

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
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobClient;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDraftPlugin extends AbstractFormPlugin {
    private Map<String, String> declarePageMap = new HashMap<>();

    public void setDeclarePageMap(Map<String, String> declarePageMap) { this.declarePageMap = declarePageMap; }

    public Map<String, String> getDeclarePageMap() { return declarePageMap; }

    // ---- hooks the concrete wizard fills ----
    public abstract String getTemplateType();

    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) { return true; }

    protected String getMsg() { return "重置底稿将导致原有底稿数据被清空且重新计算，是否要执行此操作？"; }

    protected void loadData(Date startDate, Date endDate) { showInnerTbPage("1", getPageCache().get("orgid")); }

    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        return new HashMap<>();
    }

    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) { return true; }

    protected void runEngineBeforeNextStep(DraftPluginDto dto) {}

    protected String getTaskClassName() { return null; }

    public void taskEndCallBack(TaskInfo taskInfo) {}

    protected void markEditStatus() {}

    protected String[] getTaxLimits() { return new String[0]; }

    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate, String enddate) { return null; }

    protected void deleteAllDraftData(String templateType, String orgId, String startdate, String enddate) {}

    protected void deleteAllDraftExceptAdjustData(String templateType, String orgId, String startdate, String enddate) {}

    protected String getNumberPrefix() { return "DG-"; }

    protected void setButtonVisible(String focuspage) {
        getView().setVisible(!"1".equals(focuspage), "forward");
        getView().setVisible(!String.valueOf(declarePageMap.size()).equals(focuspage), "next");
    }

    protected void newJtd() {}

    public void export() {}

    public String getAttachmentFieldName() { return null; }

    public String getAttachmentPanelName() { return null; }

    // ---- form events ----
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object orgid = params.get("orgid");
        String purpose = params.get("draftpurpose") == null ? "nssb" : String.valueOf(params.get("draftpurpose"));
        getPageCache().put("draftpurpose", purpose);
        if (orgid != null) {
            getModel().setValue("org", Long.parseLong(String.valueOf(orgid)));
        }
        Date start = DateUtils.stringToDate((String) params.get("skssqq"));
        Date end = DateUtils.stringToDate((String) params.get("skssqz"));
        if (start != null && end != null) {
            getModel().setValue("skssqq", start);
            getModel().setValue("skssqz", end);
        }
        cachePeriod();
        String org = getPageCache().get("orgid");
        if (org == null || start == null || end == null) {
            return;
        }
        if (doCustomInAfterCreateNewData(org, getPageCache().get("skssqq"), getPageCache().get("skssqz"))) {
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

    /** Copies org and period of the model to the page cache, with the stored draft's state. */
    private void cachePeriod() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        if (org != null) {
            getPageCache().put("orgid", String.valueOf(org.getPkValue()));
        }
        getPageCache().put("skssqq", start == null ? null : DateUtils.format(start));
        getPageCache().put("skssqz", end == null ? null : DateUtils.format(end));
        refreshDraftCache();
    }

    private void refreshDraftCache() {
        String purpose = getPageCache().get("draftpurpose");
        DynamicObject draft = getPageCache().get("orgid") == null || getPageCache().get("skssqq") == null ? null
                : queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"), getPageCache().get("skssqz"), purpose);
        getPageCache().put("cache_billstatus", draft == null ? "A" : draft.getString("billstatus"));
        getPageCache().put("cache_status", draft == null ? "0" : draft.getString("status"));
        getPageCache().put("cache_declarestatus", draft == null ? null : declareStatus(draft));
        getModel().beginInit();
        getModel().setValue("draftnumber", draft == null ? null : draft.getString("billno"));
        getModel().endInit();
    }

    /** Declaration status of the filed return of this draft's period: its billstatus, or null. */
    private String declareStatus(DynamicObject draft) {
        DynamicObject row = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(getPageCache().get("orgid"))),
                new QFilter("type", "=", StatusUtils.getDrafttype(getTemplateType())),
                new QFilter("skssqq", "=", DateUtils.stringToDate(getPageCache().get("skssqq"))),
                new QFilter("skssqz", "=", DateUtils.stringToDate(getPageCache().get("skssqz")))});
        return row == null ? null : row.getString("billstatus");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        switch (key) {
            case "next":
            case "forward":
                lastOrNextStep(key);
                break;
            case "recalc":
                getView().showConfirm(getMsg(), MessageBoxOptions.OKCancel, new ConfirmCallBackListener("recalc", this));
                break;
            case "refetch":
                getView().showConfirm("重新获取将清除当前底稿的取数结果并重新取数，是否继续？", MessageBoxOptions.OKCancel,
                        new ConfirmCallBackListener("refetch", this));
                break;
            case "exportsheet":
                export();
                break;
            case "newjtd":
                newJtd();
                break;
            case "edit":
                markEditStatus();
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        if ("recalc".equals(e.getCallBackId()) && e.getResult() == MessageBoxResult.Yes) {
            String org = getPageCache().get("orgid");
            String start = getPageCache().get("skssqq");
            String end = getPageCache().get("skssqz");
            deleteAllDraftData(getTemplateType(), org, start, end);
            StatusUtils.updateStatus(getTemplateType(), org, start, end, "1", getPageCache().get("draftpurpose"));
            getPageCache().put("recalc", "1");
            getPageCache().put("operateType", "recalc");
            refreshDraftCache();
            showInnerTbPage("1", org);
        }
    }

    /** Submit/unsubmit/audit/unaudit move the stored draft's billstatus (A -> B -> C, back to A). */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        String[] move = "submit".equals(key) ? new String[]{"A", "B"} : "unsubmit".equals(key) ? new String[]{"B", "A"}
                : "audit".equals(key) ? new String[]{"B", "C"} : "unaudit".equals(key) ? new String[]{"C", "A"} : null;
        if (move == null) {
            return;
        }
        DynamicObject draft = queryDraftBillObject(getTemplateType(), getPageCache().get("orgid"), getPageCache().get("skssqq"),
                getPageCache().get("skssqz"), getPageCache().get("draftpurpose"));
        if (draft == null || !move[0].equals(draft.getString("billstatus"))) {
            getView().showErrorNotification("底稿状态为“" + (draft == null ? "无" : draft.getString("billstatus")) + "”，不能执行“" + key + "”。");
            return;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(draft.get("id"), getDraftBillName(getPageCache().get("draftpurpose")));
        bill.set("billstatus", move[1]);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        getView().showSuccessNotification("底稿“" + bill.getString("billno") + "”状态变为" + move[1] + "。");
        refreshDraftCache();
    }

    /** Moves to the previous ("forward") or next ("next") step. */
    protected void lastOrNextStep(String itemKey) {
        String org = getPageCache().get("orgid");
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        String purpose = getPageCache().get("draftpurpose");
        int focus = Integer.parseInt(getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage"));
        if ("forward".equals(itemKey)) {
            if (focus > 1) {
                showInnerTbPage(String.valueOf(focus - 1), org);
            }
            return;
        }
        if (focus >= declarePageMap.size()) {
            return;
        }
        String target = String.valueOf(focus + 1);
        if (focus == 1 && queryDraftBillObject(getTemplateType(), org, start, end, purpose) == null) {
            DynamicObject created = StatusUtils.createStatus(getTemplateType(), org, start, end, "1", purpose, getPageCache().get("accountorg"));
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(created.get("id"), getDraftBillName(purpose));
            bill.set("billno", getNumberPrefix() + "-" + DateUtils.format(DateUtils.stringToDate(end), "yyyyMM") + "-" + bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
            getView().showSuccessNotification("已创建底稿“" + bill.getString("billno") + "”。");
            refreshDraftCache();
        }
        String status = StatusUtils.getStatus(getTemplateType(), org, start, end, purpose);
        if (!checkBeforeNextStep(org, start, end, status, target)) {
            return;
        }
        if (focus == 1) {
            IFormView page = getView().getView(getPageCache().get("declarepageid"));
            if (page != null && "A".equals(getPageCache().get("cache_billstatus"))) {
                page.invokeOperation("save");
            }
        }
        boolean reached = Integer.parseInt(status == null || status.isEmpty() ? "0" : status) >= focus + 1;
        DraftPluginDto dto = new DraftPluginDto(org, start, end, status, target, getPageCache().get("operateType"));
        if (!reached) {
            StatusUtils.updateStatus(getTemplateType(), org, start, end, target, purpose);
            runEngineBeforeNextStep(dto);
        }
        if (!"1".equals(dto.getAsyn())) {
            showInnerTbPage(target, org);
        }
        refreshDraftCache();
    }

    /** Shows the inner page of a step in "tabcontent" and makes it the focus page. */
    protected void showInnerTbPage(String page, String orgid) {
        String start = getPageCache().get("skssqq");
        String end = getPageCache().get("skssqz");
        String status = StatusUtils.getStatus(getTemplateType(), orgid, start, end, getPageCache().get("draftpurpose"));
        JSONObject steps = EntityMetadataCache.getRawMetadata(getView().getFormShowParameter().getFormId()).getJSONObject("form").getJSONObject("steps");
        FormShowParameter p = new FormShowParameter();
        p.setFormId(steps.getString(page));
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("tabcontent");
        Map<String, Object> params = p.getCustomParams();
        params.put("orgid", orgid);
        params.put("skssqq", start);
        params.put("skssqz", end);
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        params.put("billstatus", getPageCache().get("cache_billstatus"));
        params.put("readonly", !"A".equals(getPageCache().get("cache_billstatus")));
        if (getPageCache().get("operateType") != null) {
            params.put("operateType", getPageCache().get("operateType"));
        }
        params.putAll(createCustomParams(orgid, start, end, status, page));
        DynamicObject stored = "1".equals(page) ? queryDynamicObject(page, getTemplateType(), orgid, start, end) : null;
        if (stored != null && !"recalc".equals(getPageCache().get("operateType"))) {
            p.setPkId(stored.getPkValue());
            p.setStatus("A".equals(getPageCache().get("cache_billstatus")) ? OperationStatus.EDIT : OperationStatus.VIEW);
        } else {
            p.setStatus(OperationStatus.ADDNEW);
        }
        getPageCache().put("focuspage", page);
        getPageCache().put("declarepageid", p.getPageId());
        getView().showForm(p);
        setButtonVisible(page);
    }

    /** Runs the task of getTaskClassName with the params; its end calls taskEndCallBack. */
    protected void dispatch(Map<String, Object> params) {
        java.util.function.Consumer<String> old = kd.bos.schedule.executor.AbstractTask.setOutput(kd.bos.mvc.form.FormView::print);
        TaskInfo info;
        try {
            info = JobClient.dispatch(getTaskClassName(), params);  // the task's progress is shown on this page
        } finally {
            kd.bos.schedule.executor.AbstractTask.setOutput(old);
        }
        if (info.isFailure()) {
            getView().showErrorNotification("后台任务失败：" + info.getDesc());
            return;
        }
        taskEndCallBack(info);
    }

    protected String getJobId() { return "job-" + getView().getPageId(); }

    /** An engine model of the org and period with the wizard's cached settings. */
    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = new EngineModel(orgId, startdate, enddate);
        String orglist = getPageCache().get("orglist");
        model.addCustom("orglist", orglist == null ? List.of(Long.parseLong(orgId))
                : SerializationUtils.fromJsonStringToList(orglist, Long.class));
        model.addCustom("declaretype", getPageCache().get("declaretype"));
        model.addCustom("draftpurpose", draftpurpose);
        model.addCustom("levytype", getPageCache().get("levytype"));
        return model;
    }

    /** The stored draft bill of the period (id, billno, org, billstatus, status, ...), or null. */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String startdate, String enddate, String draftpurpose) {
        DynamicObject one = StatusUtils.queryOne(templateType, orgId, startdate, enddate, draftpurpose);
        return one == null ? null : BusinessDataServiceHelper.loadSingle(one.get("id"), getDraftBillName(draftpurpose));
    }

    protected String getDraftBillName(String draftpurpose) { return StatusUtils.entity(draftpurpose); }

    protected boolean isValidDateNoMsg(Date start, Date end) { return start != null && end != null && !start.after(end); }
}
