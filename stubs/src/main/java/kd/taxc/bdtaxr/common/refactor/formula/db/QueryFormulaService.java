// Stand-in for the tax base module's QueryFormulaService: reads the formula store. Here the store
// is the entity bdtaxr_formula (templateid, formulakey, formulatype "1" fill / "4" check, formula),
// seeded by the scenario.
package kd.taxc.bdtaxr.common.refactor.formula.db;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;

public class QueryFormulaService {
    public static Map<String, FormulaVo> getFormulaVoMap(List<QFilter> filters) {
        Map<String, FormulaVo> map = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bdtaxr_formula", "formulakey,formula,formulatype",
                filters.toArray(new QFilter[0]), "id")) {
            FormulaVo vo = new FormulaVo();
            vo.setFormulaKey(row.getString("formulakey"));
            vo.setFormula(row.getString("formula"));
            vo.setFormulaType(row.getString("formulatype"));
            map.put(vo.getFormulaKey(), vo);
        }
        return map;
    }
}
