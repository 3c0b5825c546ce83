// Stand-in for the tax base module's UnifiedDeclareReportEditFactory: the edit service of a
// declaration main page, which files the template type the page was opened with.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit;

import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public class UnifiedDeclareReportEditFactory {
    public static UnifiedDeclareReportEditService getInstance(IFormView view) {
        return () -> String.valueOf(view.getFormShowParameter().getCustomParam("templatetype"));
    }
}
