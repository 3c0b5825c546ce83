/*
 * Builds one cell formula that adds up, over every row of the two A107011 dynamic row groups, the
 * row's hj cell when that row's tzxzbasedata cell equals the given value, and 0 when it does not.
 * getFormula finds each group by its first-row number in the dynamic row list and writes one
 * if(...) term per row. It then strips the trailing plus from each group's text and joins the two
 * groups with a plus. The result is wrapped in a FormulaVo keyed by mapKey, with formula type "1".
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class HjMultiFormulaHandle {
    private static Log logger = LogFactory.getLog(HjMultiFormulaHandle.class);
    public static FormulaVo getFormula(List<DynamicRowModel> dynList,String mapKey, String value){
        // Only the first matching group with a non-null row list is used. Only its row count is
        // read, not the cell values inside its maps.
        Optional<List<Map<String, String>>> dyn1 = dynList.stream().filter(e -> "tccit_qysds_a107011_dyn_1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList()!=null).map(DynamicRowModel::getRowList).findFirst();
        Optional<List<Map<String, String>>> dyn2 = dynList.stream().filter(e -> "tccit_qysds_a107011_dyn1_1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList()!=null).map(DynamicRowModel::getRowList).findFirst();
        String formula = "";
        StringBuilder formula1 = new StringBuilder();
        StringBuilder formula2 = new StringBuilder();

        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(mapKey);

        if(dyn1.isPresent()) {
            List<Map<String, String>> maps = dyn1.get();
            if(!(CollectionUtils.isEmpty(maps))){
                // Row numbers in the cell keys are 1-based. For two rows and value "X", the text
                // becomes if('{Q[...dyn_1#1#...tzxzbasedata]}' ==
                // 'X',{Q[...dyn_1#1#...dyn_hj]},0)+ followed by the same term for #2, ending in a
                // plus that is removed below.
                for(int i =1;i <= maps.size();i++){
                    formula1.append("if(");
                    formula1.append("'{Q[tccit_qysds_a107011_dyn_1#").append(i).append("#tccit_qysds_a107011_dyn_tzxzbasedata]}'").append(" == '").append(value).append("'");
                    formula1.append(",");
                    formula1.append("{Q[tccit_qysds_a107011_dyn_1#").append(i).append("#tccit_qysds_a107011_dyn_hj]},0)+");
                }
                // 去掉+号
                formula = formula1.substring(0,formula1.length()-1);
                logger.info("单元格key："+mapKey+"|公式formula1："+formula1);
            }
        }
        if (dyn2.isPresent()){
            List<Map<String, String>> maps = dyn2.get();
            if(!(CollectionUtils.isEmpty(maps))){
                for(int i =1;i <= maps.size();i++){
                    formula2.append("if(");
                    formula2.append("'{Q[tccit_qysds_a107011_dyn1_1#").append(i).append("#tccit_qysds_a107011_dyn1_tzxzbasedata]}'").append(" == '").append(value).append("'");
                    formula2.append(",");
                    formula2.append("{Q[tccit_qysds_a107011_dyn1_1#").append(i).append("#tccit_qysds_a107011_dyn1_hj]},0)+");
                }
                // The second group is joined to the first with a plus only when the first produced
                // text; otherwise it stands alone, so the formula never starts with a plus.
                if(StringUtil.isNotBlank(formula)){
                    // 去掉+号
                    formula = formula + "+" +formula2.substring(0,formula2.length()-1);
                }else{
                    formula = formula2.substring(0,formula2.length()-1);
                }
                logger.info("单元格key："+mapKey+"|公式formula2："+formula2);
            }
        }

        // If neither group is found, or both have no rows, the formula stays the empty string it
        // started as.
        logger.info("单元格key："+mapKey+"|公式formula："+formula);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }
}
