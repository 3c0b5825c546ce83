/*
 * Exports a draft's overview, chosen by type and bill id, to an Excel workbook and returns its
 * URL.
 */
package kd.taxc.tccit.business.draft;

/**
 * Export of a draft's overview to Excel: the URL of the written workbook, or "" when there is
 * nothing to export.
 */
public interface DraftExportService {
    String getExcelDataURLForImpTemplateByType(String type, Long billId);
}
