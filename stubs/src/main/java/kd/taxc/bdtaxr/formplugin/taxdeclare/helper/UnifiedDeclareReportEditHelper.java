// Stand-in for the tax base module's UnifiedDeclareReportEditHelper: opens the declaration report
// of a main page. loadData asks the page's adapter (beforeOpenDeclarePage), finds the declaration
// main record (tcvat_nsrxx) of the org, template type and period, and shows the report form
// (bdtaxr_declare_report, in the page's "tabcontent") with a DeclareRequestModel as
// "declareRequestData"; refresh when asked or when nothing is stored yet.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.UnifiedDeclareReportEditFactory;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class UnifiedDeclareReportEditHelper {
    public static final String REPORT_FORM = "bdtaxr_declare_report";
    private final IFormView view;

    public UnifiedDeclareReportEditHelper(IFormView view) {
        this.view = view;
    }

    /** The page's own filter on the declaration main records: its taxation system, tax category and area group. */
    public QFilter getDeclareMainQueryParams() {
        QFilter f = new QFilter("id", "!=", 0L);
        for (String field : new String[] {"taxationsys", "taxcategory", "taxareagroup"}) {
            Object v = view.getModel().getDataEntityType().getProperties().containsKey(field) ? view.getModel().getValue(field) : null;
            if (v instanceof DynamicObject) {
                f.and(new QFilter(field, "=", ((DynamicObject) v).getPkValue()));
            }
        }
        return f;
    }

    public void loadData(long orgId, Date startDate, Date endDate, boolean showMessage, Boolean isNeedRefresh) {
        String orgid = String.valueOf(orgId);
        String skssqq = DateUtils.format(startDate);
        String skssqz = DateUtils.format(endDate);
        for (IFormPlugin p : ((FormView) view).getPlugins()) {
            if (p instanceof UnifiedDeclareReportEditAdapter && !((UnifiedDeclareReportEditAdapter) p).beforeOpenDeclarePage(orgid, skssqq, skssqz)) {
                return;
            }
        }
        String templateType = UnifiedDeclareReportEditFactory.getInstance(view).getTemplateType();
        DeclareRequestModel request = request(orgid, skssqq, skssqz, templateType);
        request.setRefresh(request.getRefresh() || Boolean.TRUE.equals(isNeedRefresh));
        showDeclareForm(params(request), request.getId() == null ? "ADDNEW" : "EDIT");
    }

    /** The request for the report of an org, period and template type (id = its declaration main, if stored). */
    public static DeclareRequestModel request(String orgid, String skssqq, String skssqz, String templateType) {
        DynamicObject main = YbnsrService.queryYbnsr(orgid, templateType, skssqq, skssqz, null);
        DeclareRequestModel request = new DeclareRequestModel();
        request.setId(main == null ? null : main.getLong("id"));
        request.setOrgId(Long.valueOf(orgid));
        request.setSkssqq(skssqq);
        request.setSkssqz(skssqz);
        request.setTemplateType(templateType);
        request.setRefresh(main == null);
        return request;
    }

    public static Map<String, Object> params(DeclareRequestModel request) {
        Map<String, Object> params = new HashMap<>();
        params.put("declareRequestData", SerializationUtils.toJsonString(request));
        params.put("templatetype", request.getTemplateType());
        return params;
    }

    /** Shows the report form in the page's tab content with the given parameters. */
    public void showDeclareForm(Map<String, Object> customParams, String operationStatus) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(REPORT_FORM);
        p.setCustomParams(customParams);
        p.setCustomParam("operationStatus", operationStatus);
        p.getOpenStyle().setShowType(ShowType.InContainer);
        p.getOpenStyle().setTargetKey("tabcontent");
        view.showForm(p);
    }
}
