/*
 * Produces the distributed-tax formulas for each branch row of the SEFT branch entry table, with
 * the same rule as the A109010 plugin but on SEFT cells. queryByDeclareRequestModel finds the
 * branch row group and reads a branch share bill for the organisation and period. The bill's
 * participation flag picks summary row 8 or summary row 11 as the total. Every row gets total
 * times its fpbl. The row holding the largest non-blank fpbl is then overwritten with total minus
 * the sum of the other rows' products; when no row has an fpbl value, only the plain products are
 * returned.
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 
 * A109010 企业所得税汇总纳税分支机构所得税分配表（SEFT源单）
 * 自定义公式规则:
 * 1、分配所得税额
 * 	非分配比例最大的行：分配所得税额 = 总额单元格 * 分配比例
 *  分配比例最大的行：  分配所得税额 = 总额单元格 - ∑(其他行分配所得税额)
 */
public class QysdsFzjgSeftSummaryCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsFzjgSeftSummaryCustomeFormulaPlugin.class);
    /**
     * An empty dynList, or a missing or empty branch group, returns an empty map.
     */
    @Override 
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> map = new HashMap<>(16);
        if (CollectionUtils.isEmpty(dynList)) {
            return map;
        }
        Long orgId = requestModel.getOrgId();
        Date skssqq = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate2(requestModel.getSkssqz());

        // Only the first matching group with a non-null row list is used.
        Optional<List<Map<String, String>>> dyn1 = dynList.stream().filter(e -> "tccit_seft_fzjg_entry_1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null).map(DynamicRowModel::getRowList).findFirst();
        StringBuilder record = new StringBuilder();
        if (dyn1.isPresent()) {
            List<Map<String, String>> list = dyn1.get();
            if (!(CollectionUtils.isEmpty(list))) {
                DynamicObject rate = getBranchShareBill(orgId, skssqq, skssqz);

                //找到分配比例最大的一行，该行不计入record
                final List<Map.Entry<String, String>> collect = list.stream()
                        .flatMap(s ->
                                s.entrySet().stream()
                                        .filter(m -> m.getKey().matches("tccit_seft_fzjg_entry_1#\\d+#tccit_seft_fzjg_entry_fpbl")))
                        .collect(Collectors.toList());

                // Takes the largest fpbl over all rows' non-blank fpbl entries, matched by key pattern.
                // Stream.max keeps the first element met on ties, unlike the A109010 plugin, which
                // keeps the last. The balancing row is identified by its key, not its list index.
                final Map.Entry<String, String> maxFpbl = collect.stream()
                        .filter(s -> s.getValue() != null && !s.getValue().trim().isEmpty())
                        .max(Comparator.comparing(s -> new BigDecimal(s.getValue().trim()))).orElse(null);

                // When no share bill is found, participation is false and summary row 11 is the
                // total.
                boolean isP =Objects.nonNull(rate) && rate.getBoolean("participation") ;
                for (int i=0;i<list.size();i++) {

                    String s = String.valueOf(i+1);
                    String key1 = String.format("tccit_seft_fzjg_entry_1#%s#tccit_seft_fzjg_entry_fpsdse",s);
                    // Row numbers in the keys are 1-based, matching list index plus one. This fpbl
                    // key is compared with the chosen maximum's key to leave the balancing row out
                    // of record.
                    String key2 = String.format("tccit_seft_fzjg_entry_1#%s#tccit_seft_fzjg_entry_fpbl",s);

                    String formula = this.getFpsdse(isP, key2);
                    logger.info("单元格key："+key1+"|公式formula1："+formula);
                    map.put(key1, this.getFormulaVo(key1, formula));

                    // 如果不是最大分配比  那行   加入到record
                    if ( maxFpbl == null || !key2.equals(maxFpbl.getKey()) ){
                        //多个公式之间用+连接
                        if(record.length() > 0){
                            // For three rows where row 2 has the largest fpbl, record becomes row
                            // 1's product + row 3's product.
                            record.append("+");
                        }
                        record.append(formula);
                    }
                }


                // With no non-blank fpbl there is no balancing row, so each row keeps its plain
                // product formula.
                if (maxFpbl == null) {
                    return map;
                }
                //分配比例最大的一行：总额单元格 - （ ∑ 其他行的分配所得税额 ）
                String s1 = maxFpbl.getKey().split("#")[1];
                // The row number is the middle segment of the fpbl key:
                // tccit_seft_fzjg_entry_1#3#tccit_seft_fzjg_entry_fpbl gives 3. This key is
                // therefore row 3's fpsdse cell, and it replaces the product stored for that row
                // above.
                String key = String.format("tccit_seft_fzjg_entry_1#%s#tccit_seft_fzjg_entry_fpsdse",s1);

                // Uses the same summary row as getFpsdse, so the balancing row subtracts from the
                // total the other rows were multiplied from.
                if(isP){
                    map.put(key,this.getFormulaVo(key,"{Q[tccit_seft_hznsqy_summary_8#tccit_seft_hznsqy_summary_amount]} - ("+record+")"));
                }else{
                    map.put(key,this.getFormulaVo(key,"{Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]} - ("+record+")"));
                }

            }
        }
        return map;
    }


    /**
     * 获取分支机构分摊单
     */
    public DynamicObject getBranchShareBill(Long orgid, Date skssqq, Date skssqz) {
        // Selects bills for this organisation whose period lies between the start and end dates
        // and whose declaration is "2", as the A109010 plugin does.
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, skssqq, skssqz,"2");
        DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[]{filter});
        return rate;
    }

    /**
     * 计算 分配所得税额
     * @param isP  分摊单的participation标识
     * @param key  分配比例所在单元格
     * @return 分配所得税额公式
     */
    private String getFpsdse(boolean isP,String key) {
        StringBuilder stringBuilder = new StringBuilder();

        if (isP){
            stringBuilder.append("{Q[tccit_seft_hznsqy_summary_8#tccit_seft_hznsqy_summary_amount]}");
        }else {
            stringBuilder.append("{Q[tccit_seft_hznsqy_summary_11#tccit_seft_hznsqy_summary_amount]}");
        }
            // For row 2 with participation, this yields
            // {Q[tccit_seft_hznsqy_summary_8#tccit_seft_hznsqy_summary_amount]}*{Q[tccit_seft_fzjg_entry_1#2#tccit_seft_fzjg_entry_fpbl]}.
            stringBuilder.append("*").append("{Q[").append(key).append("]}");

        return stringBuilder.toString();
    }
    /**
     * 封装公式
     */
    private static FormulaVo getFormulaVo(String key, String formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(key);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }

}
