/*
 * Produces the distributed-tax formulas for each row of the A109010 branch allocation table.
 * queryByDeclareRequestModel finds the table's dynamic row group and looks up a branch share bill
 * for the organisation and tax period. The bill's participation flag chooses which headquarters
 * total cell every formula multiplies or subtracts from. Each row first gets total times its own
 * fpbl cell. The row with the largest fpbl is then overwritten with total minus the sum of the
 * other rows' formulas, so that the rows add up exactly to the total.
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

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
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;

/**
 * 
 * A109010 企业所得税汇总纳税分支机构所得税分配表
 * 自定义公式规则:
 * 1、分配所得税额
 * 	非分配比例最大的行：分配所得税额 = 总额单元格 * 分配比例
 *  分配比例最大的行：  分配所得税额 = 总额单元格 - ∑(其他行分配所得税额)
 */
public class QysdsA109010SbbCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static Log logger = LogFactory.getLog(QysdsA109010SbbCustomeFormulaPlugin.class);
    /**
     * Returns a map from each row's fpse cell key to its formula. An empty dynList, or a missing
     * or empty row group, gives an empty map.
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
        Optional<List<Map<String, String>>> dyn1 = dynList.stream().filter(e -> "tccit_qysds_a109010_dyn_1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null).map(DynamicRowModel::getRowList).findFirst();
        StringBuilder record = new StringBuilder();
        if (dyn1.isPresent()) {
            List<Map<String, String>> list = dyn1.get();
            if (!(CollectionUtils.isEmpty(list))) {
                DynamicObject rate = getBranchShareBill(orgId, skssqq, skssqz);

                //找到分配比例最大的一行，该行不计入record
                BigDecimal max = BigDecimal.ZERO;
                // Zero-based list index of the balancing row. It stays 0 when no row's fpbl
                // reaches zero, because max starts at zero.
                int recordMaxFpblPosition = 0;

                for(int i=0;i<list.size();i++){
                    String value = list.get(i).get(String.format("tccit_qysds_a109010_dyn_1#%s#tccit_qysds_a109010_dyn_fpbl",i+1));
                    final BigDecimal fpbl = BigDecimalUtil.toBigDecimal(value);
                    // Using >= moves the choice to the later row on ties. For example, fpbl values
                    // 0.3, 0.5, 0.5 select index 2, which is the row keyed #3.
                    if(fpbl.compareTo(max) >= 0 ){
                        max = fpbl;
                        recordMaxFpblPosition = i;
                    }
                }

                // A missing share bill counts as not participating, so the fzjgftdsdse total cell
                // is used.
                boolean isP =Objects.nonNull(rate) && rate.getBoolean("participation") ;
                for (int i=0;i<list.size();i++) {

                    String s = String.valueOf(i+1);
                    String key1 = String.format("tccit_qysds_a109010_dyn_1#%s#tccit_qysds_a109010_dyn_fpse",s);
                    String key2 = String.format("tccit_qysds_a109010_dyn_1#%s#tccit_qysds_a109010_dyn_fpbl",s);
                    String formula = this.getFpsdse(isP, key2);
                    logger.info("单元格key："+key1+"|公式formula1："+formula);
                    // The largest row also gets this product here. Its entry is replaced below,
                    // because the balancing formula is stored under the same map key.
                    map.put(key1, this.getFormulaVo(key1, formula));

                    // 如果不是最大分配比  那行   加入到record
                    if ( i != recordMaxFpblPosition ){
                        //多个公式之间用+连接
                        if(record.length() > 0){
                            record.append("+");
                        }
                        // For fpbl 0.2, 0.3, 0.5 with participation, record becomes row 1's
                        // product + row 2's product. Row 3 then ends as {Q[...zjg_ynsdse]} - (that
                        // sum).
                        record.append(formula);
                    }
                }


                //分配比例最大的一行：总额单元格 - （ ∑ 其他行的分配所得税额 ）
                String key = String.format("tccit_qysds_a109010_dyn_1#%s#tccit_qysds_a109010_dyn_fpse",(recordMaxFpblPosition+1));

                // Uses the same total cell that getFpsdse chose, so the subtraction starts from
                // the figure the other rows were multiplied from.
                if(isP){
                    map.put(key,
                            this.getFormulaVo(key,"{Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_ynsdse]} - ("+record+")"));
                }else{
                    map.put(key,
                            this.getFormulaVo(key,"{Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_fzjgftdsdse]} - ("+record+")"));
                }

            }
        }
        return map;
    }


    /**
     * 获取分支机构分摊单
     */
    public DynamicObject getBranchShareBill(Long orgid, Date skssqq, Date skssqz) {
        // Matches bills of this organisation whose period lies between the period start and end
        // dates and whose declaration field is "2". Only the sharerate and participation fields
        // are fetched.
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
            stringBuilder.append("{Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_ynsdse]}");
        }else {
            stringBuilder.append("{Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_fzjgftdsdse]}");
        }
            // For row 2 with isP true, this produces
            // {Q[tccit_qysds_a109010_zjg_1#tccit_qysds_a109010_zjg_ynsdse]}*{Q[tccit_qysds_a109010_dyn_1#2#tccit_qysds_a109010_dyn_fpbl]}.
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
