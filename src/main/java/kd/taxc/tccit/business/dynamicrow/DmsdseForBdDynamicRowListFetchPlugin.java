/*
 * Compares item-29 relief amounts between accrued provisions and the declared return for one org
 * and period. Accrual details from tccit_calc_det_sjjt inside the period are kept only when their
 * exact sub-period matches an audited WP11 draft_qysdsjb provision list. Declared amounts come
 * from the tccit_qysds_ext_dyn5 rows of the declared qysdsjb report for the exact period. getMap
 * sums each side per item id. One row is emitted per item id found on either side, carrying both
 * sums, with null where a side has none.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class DmsdseForBdDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        return getSummary(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
    }

    private List<Map<String, Object>> getSummary(String orgId, Date skssqq, Date skssqz) {
        // Selects provision lists whose whole sub-period lies inside the requested period, for
        // example quarterly lists within a year.
        QFilter q1 = new QFilter("skssqq", ">=", skssqq).and(new QFilter("skssqz", "<=", skssqz));
        QFilter q3 = new QFilter("billstatus", "=", "C");
        QFilter q4 = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter q5 = new QFilter("type", "=", "WP11");
        QFilter q6 = new QFilter("templatetype", "=", "draft_qysdsjb");
        DynamicObjectCollection jtdgMainCollection = QueryServiceHelper.query("tccit_sjjt_list", "skssqq,skssqz",
                new QFilter[]{q1, q3, q4, q5, q6},
                "skssqz");
        List<Map<String, Object>> lists = new ArrayList<>(16);
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", ">=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "<=", skssqz);
        // Matches item numbers that begin with "29(".
        QFilter itemtypeFilter = new QFilter("itemno", "like", "29(%");
        DynamicObjectCollection det = new DynamicObjectCollection();
        DynamicObjectCollection detsjjt = QueryServiceHelper.query("tccit_calc_det_sjjt",
                "tccit_calc_det_sjjt", "skssqq,skssqz,rule.itemchoicename.id as itemid,sumamount",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, itemtypeFilter},
                null);
        List<String> dataList = new ArrayList<>(16);
        // Keys are built from the string form of both dates, and the same form is used on each
        // side, so a detail is kept only when its start-end pair equals that of some provision
        // list.
        jtdgMainCollection.forEach(e -> {
            dataList.add(e.getString("skssqq") + "-" + e.getString("skssqz"));
        });
        detsjjt.forEach(e -> {
            if (dataList.contains(e.getString("skssqq") + "-" + e.getString("skssqz"))) {
                det.add(e);
            }
        });

        QFilter startDateFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endDateFilter = new QFilter("skssqz", "=", skssqz);
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter statusFilter = new QFilter("declarestatus", "=", "declared");
        // If no declared report exists for the exact period, the declared side stays an empty
        // collection and every row's declared amount is null.
        DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id",
                new QFilter[]{orgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter});
        DynamicObjectCollection collection=new DynamicObjectCollection();
        if (declareMain != null) {
            String sbbid = declareMain.getString("id");
            collection = QueryServiceHelper.query("tccit_qysds_ext_dyn5",
                    "item.id as itemid,itemamount as itemamount",
                    new QFilter[]{new QFilter("sbbid", "=", sbbid)});

        }
        Map<Long, BigDecimal> jtmap = getMap(det,"sumamount");
        Map<Long, BigDecimal> sbmap = getMap(collection,"itemamount");
        // The union of item ids is built with a contains check so each id appears once. Accrual
        // ids come first, then declared ids not yet seen.
        List<Long> list=new ArrayList<>(16);
        jtmap.keySet().forEach(key -> {
            if (!list.contains(key)) {
                list.add(key);
            }
        });
        sbmap.keySet().forEach(key -> {
            if (!list.contains(key)) {
                list.add(key);
            }
        });
        list.forEach(key -> {
            Map<String, Object> resultMap = new HashMap<>();
            resultMap.put("nszlbd_29#jmssrjjsrjjkc", key);
            // get yields null for an id missing on one side. For example, item 7 with accruals of
            // 300 and no declared row gives jtje 300 and sbje null.
            resultMap.put("nszlbd_29#nszlb_jtje", jtmap.get(key));
            resultMap.put("nszlbd_29#nszlb_sbje", sbmap.get(key));
            lists.add(resultMap);
        });
        return lists;
    }

    /**
     * Sums the named amount column per item id and skips rows without one. For example, two rows
     * for item 5 holding 100 and 20 give 120.
     */
    private Map<Long, BigDecimal>  getMap(DynamicObjectCollection collection,String name){
        Map<Long, BigDecimal> map=new HashMap<>(16);
        for (DynamicObject dynamicObject : collection) {
            Long itemid = dynamicObject.getLong("itemid");
            BigDecimal sumamount = dynamicObject.getBigDecimal(name);
            if (itemid != null) {
                if (map.containsKey(itemid)) {
                    map.put(itemid,map.get(itemid).add(sumamount));
                } else {
                    map.put(itemid,sumamount);
                }
            }
        }
        return map;
    }

}
