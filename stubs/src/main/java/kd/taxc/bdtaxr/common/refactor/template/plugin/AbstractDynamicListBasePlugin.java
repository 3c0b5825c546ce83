// Stand-in for the tax base module's AbstractDynamicListBasePlugin: a dynamic region's row
// source. The template runtime calls query for the region configured with the plug-in (one map of
// cell key to value per row); a global plug-in is asked check, then globalDynrowQuery.
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {
    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    public boolean check(BussinessParamsVo bussinessParamsVo) {
        return true;
    }

    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        return new ArrayList<>();
    }
}
