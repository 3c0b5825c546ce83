// Stand-in for the tax base module's DefaultInitParams: the business parameters the
// declaration-report runtime passes to a template's formulas ({P[...]}). The default set is the
// page's business map plus the request's org, period and template type; template types that need
// more extend this class.
package kd.taxc.bdtaxr.common.declare.initparam;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.Conv;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;

public class DefaultInitParams {
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        Map<String, String> param = new HashMap<>(requestModel.getBusinessMap());
        param.put("orgid", Conv.toString(requestModel.getOrgId()));
        param.put("skssqq", requestModel.getSkssqq());
        param.put("skssqz", requestModel.getSkssqz());
        param.put("templatetype", requestModel.getTemplateType());
        return param;
    }
}
