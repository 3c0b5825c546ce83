/*
 * Builds one formula for the cell tccit_qysds_a107011_9#tccit_qysds_a107011_hj that adds up the hj
 * value of the rows in two dynamic row groups. A row counts only when its tzxzbasedata equals one
 * of two fixed literal IDs. Each group's rows become if(...) terms joined by "+", and the trailing
 * "+" is dropped. The two groups' parts are joined with "+" when both exist. A null or empty input
 * gives an empty map; otherwise the key is always put, even when the formula stays empty.
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class QysdsHjMultiCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsHjMultiCustomeFormulaPlugin.class);
    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }

        String mapKey = "tccit_qysds_a107011_9#tccit_qysds_a107011_hj";

        // For each row number, only the first model with a non-null row list is taken. The two
        // groups differ only in the dyn_ versus dyn1_ prefix of their keys.
        Optional<List<Map<String, String>>> dyn1 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn_1#1".equals(e.getDynRowNo()))
                .filter(e -> e.getRowList() != null)
                .map(DynamicRowModel::getRowList)
                .findFirst();
        Optional<List<Map<String, String>>> dyn2 = dynList.stream()
                .filter(e -> "tccit_qysds_a107011_dyn1_1#1".equals(e.getDynRowNo()))
                .filter(e -> e.getRowList() != null)
                .map(DynamicRowModel::getRowList)
                .findFirst();
        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();
        // One FormulaVo holds the whole total; both loops feed the formula string that is set on
        // it at the end.
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);
        if (dyn1.isPresent()) {
            List<Map<String, String>> maps = dyn1.get();

            if (!CollectionUtils.isEmpty(maps)) {
                // Row numbers in the generated references run from 1 to the list size.
                for (int i=1;i<=maps.size();i++) {
                    // if('{Q[tccit_qysds_a107011_dyn_1#1#tccit_qysds_a107011_dyn_tzxzbasedata]}' == '1646260294139589632' || '{Q[tccit_qysds_a107011_dyn_1#1#tccit_qysds_a107011_dyn_tzxzbasedata]}' == '1646260294139589633',{Q[tccit_qysds_a107011_dyn_1#1#tccit_qysds_a107011_dyn_hj]},0)+
                    formula1.append("if(");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn_1#").append(i).append("#tccit_qysds_a107011_dyn_tzxzbasedata]}'").append(" == ").append("'1646260294139589632'");
                    formula1.append(" || ");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn_1#").append(i).append("#tccit_qysds_a107011_dyn_tzxzbasedata]}'").append(" == ").append("'1646260294139589633'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn_1#").append(i).append("#tccit_qysds_a107011_dyn_hj]},0)").append("+");
                }
                // The list is non-empty here, so the loop appended at least one term, and removing
                // the last character strips exactly the trailing "+". With one row the result is
                // if('{Q[...#1#...tzxzbasedata]}' == ... || ..., {Q[...#1#...hj]},0).
                formula = formula1.substring(0, formula1.length() - 1);
                logger.info("单元格key：" + mapKey +"|公式formula1：" + formula1);
            }
        }

        if (dyn2.isPresent()) {
            List<Map<String, String>> maps = dyn2.get();

            if (!CollectionUtils.isEmpty(maps)) {
                for (int i=1;i<=maps.size();i++) {
                    // if('{Q[tccit_qysds_a107011_dyn1_1#1#tccit_qysds_a107011_dyn1_tzxzbasedata]}' == '1646260294139589632' || '{Q[tccit_qysds_a107011_dyn1_1#1#tccit_qysds_a107011_dyn1_tzxzbasedata]}' == '1646260294139589633',{Q[tccit_qysds_a107011_dyn1_1#1#tccit_qysds_a107011_dyn1_hj]},0)+
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1_1#").append(i).append("#tccit_qysds_a107011_dyn1_tzxzbasedata]}'").append(" == ").append("'1646260294139589632'");
                    formula2.append(" || ");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1_1#").append(i).append("#tccit_qysds_a107011_dyn1_tzxzbasedata]}'").append(" == ").append("'1646260294139589633'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1_1#").append(i).append("#tccit_qysds_a107011_dyn1_hj]},0)").append("+");
                }

                // If the first group produced terms, the second group's terms follow after a "+";
                // otherwise they form the whole formula.
                if (StringUtil.isNotBlank(formula)) {
                    formula = formula + "+" + formula2.substring(0, formula2.length() - 1);
                } else {
                    formula = formula2.substring(0, formula2.length() - 1);
                }
                logger.info("单元格key：" + mapKey +"|公式formula2：" + formula2);
            }
        }
        logger.info("单元格key：" + mapKey +"|公式formula：" + formula);
        // formula is still "" when neither group had rows.
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        map.put(mapKey,formulaVo);
        return map;
    }
}
