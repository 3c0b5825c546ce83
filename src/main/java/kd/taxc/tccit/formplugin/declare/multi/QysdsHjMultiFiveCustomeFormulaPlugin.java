/*
 * Produces the formula for the single cell tccit_qysds_a107011_13#tccit_qysds_a107011_hj,
 * returning an empty map when the dynamic row list is null or empty.
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 所得类型的计算，符合条件的累加，其他为0
 */
public class QysdsHjMultiFiveCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {


    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }

        String mapKey = "tccit_qysds_a107011_13#tccit_qysds_a107011_hj";
        // HjMultiFormulaHandle builds the formula from all dynamic rows, this key and this fixed
        // ID string. Among the plugins here that call getFormula, only the key and the ID differ.
        FormulaVo formulaVo = HjMultiFormulaHandle.getFormula(dynList, mapKey, "1646260294139589637");
        map.put(mapKey, formulaVo);
        return map;
    }
}
