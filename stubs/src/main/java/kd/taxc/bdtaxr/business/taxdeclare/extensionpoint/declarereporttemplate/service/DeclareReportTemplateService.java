// Stand-in for the tax base module's DeclareReportTemplateService: hooks that reshape a template
// (cell styles, sheet visibility) after calculation or for the data shown. By default a hook
// returns what it was given.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporttemplate.service;

import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.SheetCollectionVo;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.TemplateVo;

public interface DeclareReportTemplateService {
    default TemplateVo parseTemplateByCalResponse(TemplateVo template, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, EntityField> typeMap) {
        return template;
    }

    default TemplateVo parseTemplateByCurrentData(TemplateVo template, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, EntityField> typeMap, Map<String, String> showData) {
        return template;
    }

    default SheetCollectionVo loadTemplateSheetByCurrentData(DeclareRequestModel requestModel, Map<String, String> currentMap,
            SheetCollectionVo sheetCollectionVo) {
        return sheetCollectionVo;
    }
}
