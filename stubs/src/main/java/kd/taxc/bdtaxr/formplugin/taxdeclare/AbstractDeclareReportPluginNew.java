// Stand-in for the tax base module's AbstractDeclareReportPluginNew: the base of a declaration main
// page (fields org, skssqq, skssqz; container tabcontent). Order of the hooks:
// afterCreateNewData: init, org from the page's "orgid" param (else the user's org), initPeriod
// (default: initStartAndEndDate(true): the page's "skssqq"/"skssqz" params, else the period
// before today), then loadData.
// propertyChanged: org -> the new org is checked (it must be an audited tax main) and
// orgCheckResultHandle(old, new, refused) decides; skssqq/skssqz -> loadData.
// loadData: the period is cached (page cache orgid/skssqq/skssqz), checkOrgTaxConfig gates, the
// report of getTemplateType() is found and showDeclareForm opens it; the base showDeclareForm shows
// the report form (UnifiedDeclareReportEditHelper), caches its stored values as "showData" and
// calls clientCallBackMethod(values, null) as the report page does once loaded.
// beforeItemClick "recalc" asks to recalculate; confirmCallBack "recalc" + Yes reopens the report
// with refresh, carrying bussinessUpdateMap(stored values) in the business map.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.DeclareCellDataParamsDto;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tpo.declare.DeclareCellServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.formplugin.taxdeclare.helper.UnifiedDeclareReportEditHelper;

public abstract class AbstractDeclareReportPluginNew extends AbstractFormPlugin {
    private boolean quiet;

    public void init() {
    }

    public void initPeriod(IDataModel model, IPageCache pageCache, String orgId, Map<String, Object> customParams) {
        initStartAndEndDate(true);
    }

    public abstract String getTemplateType();

    public String getTaxType() {
        return null;
    }

    protected String[] getTaxLimits() {
        return new String[] {"month"};
    }

    public boolean checkOrgTaxConfig(String orgid, String skssqq, String skssqz) {
        return true;
    }

    public void clientCallBackMethod(Map<String, String> dataMap, String sheetid) {
    }

    protected Map<String, String> bussinessUpdateMap(Map<String, String> currentMap) {
        return new HashMap<>();
    }

    public void orgCheckResultHandle(String oldorgid, String orgid, boolean checkResult) {
        if (checkResult) {
            getModel().setValue("org", oldorgid);
        } else {
            getPageCache().put("orgid", orgid);
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        quiet = true;
        try {
            init();
            Object org = getView().getFormShowParameter().getCustomParam("orgid");
            getModel().setValue("org", org != null ? Long.valueOf(String.valueOf(org)) : RequestContext.get().getOrgId());
            DynamicObject o = (DynamicObject) getModel().getValue("org");
            if (o != null) {
                getPageCache().put("orgid", String.valueOf(o.getPkValue()));
            }
        } finally {
            quiet = false;
        }
        initPeriod(getModel(), getPageCache(), getPageCache().get("orgid"), getView().getFormShowParameter().getCustomParams());
        loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE);
    }

    /** Sets the period: the page's params, else the one before today (lastPeriod) or today's, as long as getTaxLimits()[0]. */
    protected void initStartAndEndDate(boolean lastPeriod) {
        Object from = getView().getFormShowParameter().getCustomParam("skssqq");
        Object to = getView().getFormShowParameter().getCustomParam("skssqz");
        if (from != null && to != null) {
            setPeriod(DateUtils.stringToDate(String.valueOf(from)), DateUtils.stringToDate(String.valueOf(to)));
            return;
        }
        String limit = getTaxLimits()[0];
        int months = "year".equals(limit) ? 12 : "season".equals(limit) ? 3 : 1;
        Calendar c = Calendar.getInstance();
        c.setTime(DateUtils.trunc(new Date()));
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.MONTH, c.get(Calendar.MONTH) / months * months);
        if (lastPeriod) {
            c.add(Calendar.MONTH, -months);
        }
        Date start = c.getTime();
        c.add(Calendar.MONTH, months);
        c.add(Calendar.DAY_OF_MONTH, -1);
        setPeriod(start, c.getTime());
    }

    private void setPeriod(Date start, Date end) {
        quiet = true;
        try {
            getModel().setValue("skssqq", start);
            getModel().setValue("skssqz", end);
        } finally {
            quiet = false;
        }
        cachePeriod();
    }

    private void cachePeriod() {
        Date start = (Date) getModel().getValue("skssqq");
        Date end = (Date) getModel().getValue("skssqz");
        getPageCache().put("skssqq", start == null ? null : DateUtils.format(start));
        getPageCache().put("skssqz", end == null ? null : DateUtils.format(end));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if (quiet) {
            return;
        }
        String name = e.getProperty().getName();
        if ("org".equals(name)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            String orgid = org == null ? null : String.valueOf(org.getPkValue());
            String old = getPageCache().get("orgid");
            boolean refused = orgid == null || !Boolean.TRUE.equals(TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(orgid)).getData());
            if (refused && orgid != null) {
                getView().showErrorNotification("The org is not an audited tax main: " + orgid);
            }
            if (refused && orgid == null && old == null) {
                return;
            }
            orgCheckResultHandle(old, orgid, refused);
        } else if ("skssqq".equals(name) || "skssqz".equals(name)) {
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"), Boolean.TRUE);
        }
    }

    public void loadData(Date startDate, Date endDate, Boolean needMsg) {
        String orgid = getPageCache().get("orgid");
        cachePeriod();
        if (orgid == null || startDate == null || endDate == null) {
            return;
        }
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        if (!checkOrgTaxConfig(orgid, skssqq, skssqz)) {
            getView().setVisible(false, "tabcontent");
            return;
        }
        getView().setVisible(true, "tabcontent");
        DeclareRequestModel request = UnifiedDeclareReportEditHelper.request(orgid, skssqq, skssqz, getTemplateType());
        if (Boolean.TRUE.equals(needMsg) && request.getId() == null) {
            getView().showTipNotification("No declaration of " + request.getTemplateType() + " for " + skssqq + ".." + skssqz + " yet: it is calculated.");
        }
        showDeclareForm(UnifiedDeclareReportEditHelper.params(request), orgid, skssqq, skssqz, request.getId() == null ? "ADDNEW" : "EDIT");
    }

    protected void showDeclareForm(Map<String, Object> customParams, String orgid, String startDate, String endDate, String operationStatus) {
        new UnifiedDeclareReportEditHelper(getView()).showDeclareForm(customParams, operationStatus);
        DeclareRequestModel request = SerializationUtils.fromJsonString(String.valueOf(customParams.get("declareRequestData")), DeclareRequestModel.class);
        Map<String, String> data = storedValues(request.getId());
        data.put("tcvat_nsrxx#1#type", request.getTemplateType());
        data.put("tcvat_nsrxx#1#org", orgid);
        data.put("tcvat_nsrxx#1#skssqq", startDate);
        data.put("tcvat_nsrxx#1#skssqz", endDate);
        getPageCache().put("showData", JSON.toJSONString(data));
        clientCallBackMethod(data, null);
    }

    private static Map<String, String> storedValues(Long sbbid) {
        if (sbbid == null) {
            return new HashMap<>();
        }
        DeclareCellDataParamsDto dto = new DeclareCellDataParamsDto();
        dto.setSbbId(sbbid);
        return new HashMap<String, String>(DeclareCellServiceHelper.getDeclareCellValueStr(dto).getData());
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if ("recalc".equals(evt.getItemKey())) {
            getView().showConfirm("Recalculate the report from the current data?", MessageBoxOptions.OKCancel, new ConfirmCallBackListener("recalc", this));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        String orgid = getPageCache().get("orgid");
        if ("recalc".equals(e.getCallBackId()) && "Yes".equalsIgnoreCase(e.getResultValue()) && orgid != null) {
            DeclareRequestModel request = UnifiedDeclareReportEditHelper.request(orgid, getPageCache().get("skssqq"), getPageCache().get("skssqz"), getTemplateType());
            request.getBusinessMap().putAll(bussinessUpdateMap(storedValues(request.getId())));
            request.getBusinessMap().values().removeIf(v -> v == null);
            request.setRefresh(true);
            showDeclareForm(UnifiedDeclareReportEditHelper.params(request), orgid, request.getSkssqq(), request.getSkssqz(), "EDIT");
        }
    }
}
