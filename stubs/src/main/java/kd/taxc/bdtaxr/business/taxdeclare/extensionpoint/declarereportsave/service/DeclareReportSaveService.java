// Stand-in for the tax base module's DeclareReportSaveService: the declaration-report runtime's
// hook after it has saved a report's cells; requestParams hold Id (report id), orgId, templateId,
// templateType, templateNumber, skssqq, skssqz and the page's business values.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportsave.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

public interface DeclareReportSaveService {
    BaseResult saveBusinessData(Map<String, Object> requestParams, Map<String, Object> resultData);
}
