/*
 * Builds the investment-income dynamic rows. query passes the organisation and tax period to
 * getSummary, which reads the tccit_tzsy_summary rows whose org, skssqq and skssqz match exactly,
 * sums bqlje per item, and returns one map per item.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description:投资收益动态行
 * @see: kd.taxc.tccit.business.dynamicrow.TzsyDynamicRowListFetchPlugin
 */
public class TzsyDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return getSummary(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(),bussinessParamsVo.getEndDate());
    }

    /**
     * 查询投资收益汇总表的数据，按项目汇总本期金额
     */
    private List<Map<String, Object>> getSummary(String orgId, Date skssqq, Date skssqz) {

        List<Map<String, Object>> lists = new ArrayList<>(16);

        // orgId must be a numeric string, because Long.valueOf throws NumberFormatException for
        // anything else.
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        DataSet dataSet = QueryServiceHelper.queryDataSet("tccit_tzsy_summary",
                "tccit_tzsy_summary",
                "item,bqlje", new QFilter[]{orgFilter,skssqqFilter,skssqzFilter}, null);
        // Grouping merges rows that share an item; for example, two rows for one item with bqlje
        // 100 and 50 become a single row of 150.
        dataSet = dataSet.groupBy(new String[]{"item"}).sum("bqlje").finish();
        while (dataSet.hasNext()) {
            Map<String, Object> map = new HashMap<>(16);
            Row row = dataSet.next();
            // Each key joins the prefix tccit_qysds_ext_dyn4#1# to a column name, and the summed
            // amount is read as a BigDecimal.
            map.put("tccit_qysds_ext_dyn4#1#item", row.get("item"));
            map.put("tccit_qysds_ext_dyn4#1#itemamount", row.getBigDecimal("bqlje"));
            lists.add(map);
        }
        // The DataSet is closed only after every grouped row has been copied into a plain map.
        dataSet.close();
        return lists;
    }

}
