// Stand-in for the tax base module's DefaultDeclareReportExportServiceImpl: the export extension
// point of a declaration report; the default has no Excel data to export.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportexport.service.impl;

public class DefaultDeclareReportExportServiceImpl {
    /** The URL of the Excel file of a declaration (or draft) for import-template export. */
    public String getExcelDataURLForImpTemplateByType(String sbbType, Long templeDeclareId) {
        return "";
    }
}
