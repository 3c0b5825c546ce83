// Stand-in for the tax base module's DataDetailsOpenUtils: opens the source rows behind a fetched
// amount (form bdtaxr_datadetails, modal) with the data source, field, conditions and period.
package kd.taxc.bdtaxr.common.util.datadetails;

import java.util.Date;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DataDetailsOpenUtils {
    public static void openDataDetailsPage(boolean viewDetails, Long taxCategory, long orgId, long taxOrgId, Date skssqq, Date skssqz,
                                           long tableId, String fieldName, String conditionJson, String advancedConfJson,
                                           String itemNumber, IFormView view) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("bdtaxr_datadetails");
        p.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = p.getCustomParams();
        params.put("viewdetails", viewDetails);
        params.put("taxcategory", taxCategory);
        params.put("orgid", orgId);
        params.put("taxorgid", taxOrgId);
        params.put("skssqq", DateUtils.format(skssqq));
        params.put("skssqz", DateUtils.format(skssqz));
        params.put("tableid", tableId);
        params.put("fieldname", fieldName);
        params.put("conditionjson", conditionJson);
        params.put("advancedconfjson", advancedConfJson);
        params.put("itemnumber", itemNumber);
        view.showForm(p);
    }
}
