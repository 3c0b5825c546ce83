// Stand-in for the tax base module's DeclareReportCalculateService: after the runtime has
// calculated a report (request, result, dynamic rows, field types) or has the values shown, and
// the dashboard cards above the report. By default results pass through and there are no cards.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereportcalculate.service;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.formplugin.taxdeclare.vo.BorderCardVo;

public interface DeclareReportCalculateService {
    /** Before the formulas are calculated (why: calTypeEnum); hooks may add formula parameters. */
    default void beforeCalFormula(DeclareRequestModel declareModel, kd.taxc.bdtaxr.common.refactor.formula.context.CalFormulaContext context,
            Map<String, String> tempResults, kd.taxc.bdtaxr.common.tctb.common.vo.formula.FormulaCalVo formulaCalVo,
            kd.taxc.bdtaxr.common.refactor.formula.model.FormulaCollectionVo formulaCollectionVo, Map<String, String> variableKeys,
            kd.taxc.bdtaxr.common.enums.CalTypeEnum calTypeEnum) {
    }

    default DeclareResponseModel afterCalculate(DeclareRequestModel declareModel, DeclareResponseModel data,
            List<DynamicRowModel> dynRowList, Map<String, EntityField> typeMap) {
        return data;
    }

    default Map<String, String> afterCalculate(Map<String, String> showData) {
        return showData;
    }

    default List<BorderCardVo> getDeclareTaxDataBoard(DeclareRequestModel requestModel, DeclareResponseModel responseModel,
            Map<String, String> currentMap) {
        return new ArrayList<>();
    }
}
