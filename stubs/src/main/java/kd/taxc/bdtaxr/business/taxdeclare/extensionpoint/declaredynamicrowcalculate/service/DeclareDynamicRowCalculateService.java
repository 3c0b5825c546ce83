// Stand-in for the tax base module's DeclareDynamicRowCalculateService: the hook the
// declaration-report runtime calls when cells change (changed cells, request, response, the
// report's values before the change and the hidden sheets' values); the result names the further
// cells to change. By default nothing else changes.
package kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declaredynamicrowcalculate.service;

import java.util.HashMap;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.declare.model.result.DeclareDynamicRowCalculateServiceResult;

public interface DeclareDynamicRowCalculateService {
    default DeclareDynamicRowCalculateServiceResult dynamicRowCalculate(Map<String, String> changeCellMap, DeclareRequestModel requestModel,
            DeclareResponseModel responseModel, Map<String, String> oldData, Map<String, String> hiddenSheetData) {
        return new DeclareDynamicRowCalculateServiceResult(new HashMap<>(), new HashMap<>(), new HashMap<>());
    }
}
