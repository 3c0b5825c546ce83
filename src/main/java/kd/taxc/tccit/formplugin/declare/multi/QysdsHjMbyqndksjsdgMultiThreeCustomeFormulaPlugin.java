/*
 * Builds formulas for the rows of the dynamic row group tccit_dg_b105060_sum_1#1 and returns them
 * keyed by cell key. Each row i, counted from 1, gets three formulas: lossmoney, syjnsdmb and
 * dnkjzyhndksje. Each row's syjnsdmb subtracts the syjnsdmb of every earlier row, so the rows are
 * chained in order. After the loop, the lossmoney formula of the last row is replaced. A null or
 * empty input, or no matching group, gives an empty map.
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
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;

public class QysdsHjMbyqndksjsdgMultiThreeCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsHjMbyqndksjsdgMultiThreeCustomeFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }

        // Only the first model with this row number and a non-null row list is used, and the size
        // of its list sets how many rows get formulas.
        Optional<List<Map<String, String>>> dyn1 = dynList.stream()
                .filter(e -> "tccit_dg_b105060_sum_1#1".equals(e.getDynRowNo()))
                .filter(e -> e.getRowList() != null)
                .map(DynamicRowModel::getRowList)
                .findFirst();
        if (dyn1.isPresent()) {
            List<Map<String, String>> maps = dyn1.get();

            if (!CollectionUtils.isEmpty(maps)) {
                // preformulakey holds the running sum of syjnsdmb references from earlier rows. It
                // starts as the literal "0", so the first row subtracts nothing.
                String preformulakey = "0";//累计公式
                for (int i=1;i<=maps.size();i++) {
                    String s = i + "";
                    //损失额期初额
                    String key1 = String.format("tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_lossmoney",s);
                    String formula1 = String.format("{P[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_lossmoney]}",s);
                    logger.info("单元格key：" + key1 +"|公式formula1：" + formula1);
                    FormulaVo formulaVo1 = new FormulaVo();
                    formulaVo1.setFormulaKey(key1);
                    formulaVo1.setFormula(formula1);
                    formulaVo1.setFormulaType("1");
                    map.put(key1,formulaVo1);
                    //本年可弥补以前年度损失的所得额
                    String key2 = String.format("tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_syjnsdmb",s);
                    // The if(x > 0, x, 0-x) part gives the absolute value of bnkmbksje. MIN caps
                    // the result at that value and MAX keeps it at 0 or above.
                    String formula2 = "MAX(0,MIN({Q[tccit_mbyqndks_sum_1#tccit_mbyqndks_sum_amount]} - (%s), if({Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_bnkmbksje]} > 0, {Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_bnkmbksje]},0-{Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_bnkmbksje]}) ))";
                    String formatformula2 = String.format(formula2, preformulakey,s,s,s);
                    //累计
                    preformulakey = "{Q[" + key2 + "]} + " + preformulakey;
                    logger.info("单元格key：" + key2 +"|公式formula1：" + formatformula2);
                    FormulaVo formulaVo2 = new FormulaVo();
                    formulaVo2.setFormulaKey(key2);
                    formulaVo2.setFormula(formatformula2);
                    formulaVo2.setFormulaType("1");
                    map.put(key2,formulaVo2);
                    //当年可结转用于弥补的所得额
                    String key3 = String.format("tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_dnkjzyhndksje",s);
                    // Gives 0 when ksdqnd matches the year parameter, compared as quoted text.
                    // Otherwise it gives abs(bnkmbksje) minus the sum of syjnsdmb and syjwsdmb for
                    // the same row.
                    String formula3 = "if('{Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_ksdqnd]}' == '{P[year]}',0, $(Math).abs({Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_bnkmbksje]}) - ({Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_syjnsdmb]} + {Q[tccit_dg_b105060_sum_1#%s#tccit_dg_b105060_sum_syjwsdmb]}))";
                    String formatformula3 = String.format(formula3, s,s,s,s);
                    logger.info("单元格key：" + key3 +"|公式formula1：" + formatformula3);
                    FormulaVo formulaVo3 = new FormulaVo();
                    formulaVo3.setFormulaKey(key3);
                    formulaVo3.setFormula(formatformula3);
                    formulaVo3.setFormulaType("1");
                    map.put(key3,formulaVo3);
                }
            }

            //累计处理不允许弥补的金额

            FormulaVo formulaVo = new FormulaVo();
            String mapKey = "tccit_dg_b105060_sum_1#%d#tccit_dg_b105060_sum_lossmoney";
            // j is the last row number, or 1 when the list is empty. This put overwrites the
            // lossmoney formula the loop set for that row; with 4 rows, for example, key #4# gets
            // the formula below.
            int j = EmptyCheckUtils.isNotEmpty(maps) ? maps.size() : 1;
            String formatkey = String.format(mapKey,j);
            formulaVo.setFormulaKey(formatkey);
            // Yields the amount when it is negative and 0 otherwise.
            String formula= "if({Q[tccit_mbyqndks_sum_1#tccit_mbyqndks_sum_amount]} >= 0 ,0,{Q[tccit_mbyqndks_sum_1#tccit_mbyqndks_sum_amount]})";
            logger.info("单元格key：" + mapKey +"|公式formula：" + formula);
            formulaVo.setFormula(formula);
            formulaVo.setFormulaType("1");
            map.put(formatkey,formulaVo);
        }


        return map;
    }
}
