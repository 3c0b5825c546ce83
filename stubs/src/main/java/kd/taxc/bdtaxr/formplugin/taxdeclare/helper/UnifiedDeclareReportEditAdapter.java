// Stand-in for the tax base module's UnifiedDeclareReportEditAdapter: implemented by a declaration
// main page plug-in that lets the unified helper open its report; the helper asks the page's
// beforeOpenDeclarePage first.
package kd.taxc.bdtaxr.formplugin.taxdeclare.helper;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service.UnifiedDeclareReportEditService;

public interface UnifiedDeclareReportEditAdapter {
    UnifiedDeclareReportEditService getUnifiedDeclareReportEditService();

    UnifiedDeclareReportEditHelper getUnifiedDeclareReportEditHelper();

    default boolean beforeOpenDeclarePage(String orgid, String skssqq, String skssqz) {
        return true;
    }
}
