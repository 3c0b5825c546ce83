/*
 * Builds dynamic rows of relief tax amounts for one org and an exact period. It first sums item-29
 * seasonal calculation details per rule. Only if some rule's sum is positive does it read
 * tccit_dmsdse_summary, returning one row per rule whose summed zysbtze is positive. Otherwise an
 * empty list is returned.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class DmsdseDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin{

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return getSummary(bussinessParamsVo.getOrgId(),bussinessParamsVo.getStartDate(),bussinessParamsVo.getEndDate());
    }
    /***
     *@description 第29行存在正数金额时，按规则汇总正数的减免所得税额
     */
    private List<Map<String, Object>> getSummary(String orgId, Date skssqq, Date skssqz) {
        List<Map<String, Object>> lists = new ArrayList<>(16);
        // orgId must be a numeric string, and both dates are matched exactly.
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);

        QFilter itemtypeFilter = new QFilter("itemno", "=", "29");

        DataSet dataSet = QueryServiceHelper.queryDataSet("tccit_seasonal_calc_det", "tccit_seasonal_calc_det",
                "itemno,itemtype,sumamount,rule.itemchoicename.id as ruleid",
                new QFilter[] { orgFilter, skssqqFilter, skssqzFilter,itemtypeFilter },
                null);
        // The positive check is made per rule, not on the total. For example, rule A summing 50
        // and rule B summing -50 still set the flag because A is positive.
        dataSet = dataSet.groupBy(new String[]{ "ruleid" }).sum("sumamount").finish();
        boolean flag=false;
        while (dataSet.hasNext()) {
            Map<String, Object> map = new HashMap<>(16);
            Row row = dataSet.next();
            if(row.getBigDecimal("sumamount").compareTo(BigDecimal.ZERO)>0){
                flag=true;
            }
        }
        // The first data set is closed before the possible early return, so it is released on both
        // paths.
        dataSet.close();
        if(!flag){
            return lists;
        }
        DataSet dataSet2 = QueryServiceHelper.queryDataSet("tccit_dmsdse_summary", "tccit_dmsdse_summary",
                "zysbtze,rule.itemchoicename.id as ruleid",
                new QFilter[] { orgFilter, skssqqFilter, skssqzFilter },
                null);
        // Amounts are summed per rule before filtering, so a rule's positive and negative rows
        // offset each other.
        dataSet2 = dataSet2.groupBy(new String[]{ "ruleid" }).sum("zysbtze").finish();
        while (dataSet2.hasNext()) {
            Map<String, Object> map = new HashMap<>(16);
            Row row = dataSet2.next();
            // Rules whose summed amount is zero or negative produce no row.
            if(row.getBigDecimal("zysbtze").compareTo(BigDecimal.ZERO)>0){
                // The keys address the item and itemamount columns of tccit_qysds_ext_dyn5. The
                // rule id fills the item column.
                map.put("tccit_qysds_ext_dyn5#1#item",row.getLong("ruleid"));
                map.put("tccit_qysds_ext_dyn5#1#itemamount",row.getBigDecimal("zysbtze"));
                lists.add(map);
            }
        }
        dataSet2.close();
        return lists;
    }
}
