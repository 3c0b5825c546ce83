/*
 * Builds the import-template Excel data URL for this declaration type by passing both arguments
 * unchanged to a new DraftQysdsjbExportServiceImpl and returning its result.
 */
package kd.taxc.tccit.business.draft.extpoint.impl;

import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportexport.service.impl.DefaultDeclareReportExportServiceImpl;
import kd.taxc.tccit.business.draft.DraftExportService;
import kd.taxc.tccit.business.draft.impl.DraftQysdsjbExportServiceImpl;

public class TccitJbDgDeclareReportExportServiceImpl extends DefaultDeclareReportExportServiceImpl {
    /**
     * A fresh delegate is created on every call, so no state is kept between calls.
     */
    @Override
    public String getExcelDataURLForImpTemplateByType(String sbbType,Long templeDeclareId) {
        //委托给企业所得税季报的导出实现
        DraftExportService draftExportService = new DraftQysdsjbExportServiceImpl();
        return draftExportService.getExcelDataURLForImpTemplateByType(sbbType, templeDeclareId);
    }
}
