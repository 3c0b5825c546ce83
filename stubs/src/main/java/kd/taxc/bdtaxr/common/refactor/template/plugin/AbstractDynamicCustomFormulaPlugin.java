// Stand-in for the tax base module's AbstractDynamicCustomFormulaPlugin: extra cell formulas that
// depend on a report's dynamic rows. The formula runtime calls queryByDeclareRequestModel, which
// by default asks query(dynList).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public abstract class AbstractDynamicCustomFormulaPlugin {
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        return new HashMap<>();
    }

    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        return query(dynList);
    }
}
