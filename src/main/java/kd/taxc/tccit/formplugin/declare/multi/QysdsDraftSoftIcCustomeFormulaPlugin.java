/*
 * Supplies one constant formula for the software and IC summary form: the reduction ratio (jmbl)
 * for the reduction method chosen in the first summary row. queryByDeclareRequestModel reads that
 * row's jmfs cell and loads the referenced business definition entry to get its number.
 * calcItem208 then finds the assist record with that number whose entry covers the declared
 * period, and returns its fvalue1. The ratio is placed as a literal {C[...]} formula on the yg
 * summary jesl cell. calcItem208 also handles an ynsde lookup, which this class does not request.
 */
package kd.taxc.tccit.formplugin.declare.multi;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tccit.formplugin.account.DkynssdeTZFormPlugin;

import org.apache.commons.collections.CollectionUtils;

public class QysdsDraftSoftIcCustomeFormulaPlugin extends AbstractDynamicCustomFormulaPlugin{

    /**
     * No formula is produced when dynList is null or empty, or when the summary group has no rows.
     * Once the group has a row, the jesl formula is always set, and it falls back to {C[0]} when
     * jmfs is blank.
     */
    public Map<String, FormulaVo> queryByDeclareRequestModel(DeclareRequestModel requestModel, List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> result = new HashMap<>(16);
        Date skssqq = DateUtils.stringToDate2(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate2(requestModel.getSkssqz());

        if (dynList != null && dynList.size() > 0) {
            Optional<List<Map<String, String>>> dyn1 = dynList.stream().filter(e -> "tccit_soft_ic_jb_summary_1#1".equals(e.getDynRowNo())).filter(e -> e.getRowList() != null).map(DynamicRowModel::getRowList).findFirst();
            if (dyn1.isPresent()) {
                List<Map<String, String>> list = dyn1.get();
                if (list != null && list.size() > 0) {
                    Map<String, String> map = list.get(0);
                    String jmfs = map.get("tccit_soft_ic_jb_summary_1#1#tccit_soft_ic_jb_summary_jmfs");
                    BigDecimal jmbl = BigDecimal.ZERO;

                    if (StringUtil.isNotBlank(jmfs)) {
                        // jmfs holds the primary key of a tpo_tccit_bizdef_entry record. That
                        // record's number is what links to the assist data.
                        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(jmfs, "tpo_tccit_bizdef_entry");
                        String flnum = dynamicObject.getString("number");
                        jmbl = calcItem208(requestModel.getOrgId(), "jmbl", skssqq, skssqz, flnum);
                    }
                    // The BigDecimal is joined by string concatenation, so a ratio of 0.75 yields
                    // the text {C[0.75]}.
                    result.put("tccit_soft_ic_yg_summary_jmbl#tccit_soft_ic_yg_summary_jesl", getFormulaVo("tccit_soft_ic_yg_summary_jmbl#tccit_soft_ic_yg_summary_jesl", "{C[" + jmbl + "]}"));
                }
            }
        }
        return result;
    }

    /**
     * Returns zero for any item it does not match, including "jmse", and also when no data is
     * found.
     */
    private BigDecimal calcItem208(Long orgid, String item, Date skssqq, Date skssqz, String flnum) {
        BigDecimal amount = BigDecimal.ZERO;
        if ("ynsde".equals(item)) {
            QFilter itemtypeFilter = new QFilter("itemtype", "in", DkynssdeTZFormPlugin.itemTypes);
            QFilter orgFilter = new QFilter("orgid", "=", orgid);
            QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
            // Takes zzqcurrent from the first row, ordered by id, among rows for this org whose
            // period matches exactly and whose itemtype is one of DkynssdeTZFormPlugin.itemTypes.
            DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent", new QFilter[]{itemtypeFilter, orgFilter, dateFilter}, "id");
            BigDecimal ynsde = BigDecimal.ZERO;
            if (!CollectionUtils.isEmpty(query)) {
                ynsde = query.get(0).getBigDecimal("zzqcurrent");
            }

            amount = ynsde;
        } else if ("jmbl".equals(item)) {
            QFilter numberFilter = new QFilter("number", "=", flnum);
            // An entry qualifies when it starts on or before the period start and either has no
            // end date or ends on or after the period end, so it covers the whole period.
            QFilter dateFilter = (new QFilter("entryentity.startdate", "<=", skssqq)).and((new QFilter("entryentity.enddate", "is null", (Object)null)).or("entryentity.enddate", ">=", skssqz));
            DynamicObject assist = BusinessDataServiceHelper.loadSingle("tpo_tcvat_assist", "entryentity.fvalue1", new QFilter[]{numberFilter, dateFilter});
            BigDecimal jmbl = BigDecimal.ZERO;
            // Only the first entry of the loaded record is read.
            if (assist != null && assist.getDynamicObjectCollection("entryentity").size() > 0) {
                jmbl = assist.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("fvalue1");
            }

            amount = jmbl;
        } else if ("jmse".equals(item)) {
        }

        return amount;
    }

    private FormulaVo getFormulaVo(String key, String formula) {
        FormulaVo formulaVo = new FormulaVo();
        formulaVo.setFormulaKey(key);
        formulaVo.setFormula(formula);
        formulaVo.setFormulaType("1");
        return formulaVo;
    }
}
