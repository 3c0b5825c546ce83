// Stand-in for the tax base module's UnifiedDeclareReportEditService: what a declaration main page
// files; here the template type the page was opened for (custom param "templatetype").
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.unifieddeclarereportedit.service;

public interface UnifiedDeclareReportEditService {
    String getTemplateType();
}
