/*
 * Builds rows for a dynamic table whose keys carry the prefix "tccit_qysds_a105080_dyna#1#", using
 * the org's asset depreciation summary records for the exact period. Each record's itemtype is
 * translated through jszjMap when it has an entry, or kept as is otherwise, and then looked up as
 * a number among the tree nodes loaded by getYearItem. Records whose code has no node are skipped.
 * Each matched record copies seven fields under the table's own key names, plus the node id under
 * item.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class JszjFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Translates summary codes into tree numbers; codes without an entry are looked up unchanged.
     */
    private static Map<String, String> jszjMap = new HashMap<>(16);
    private String dyn = "tccit_qysds_a105080_dyna#1#";

    static {
        jszjMap.put("701020601", "JSZJ10010");
        jszjMap.put("701020602", "JSZJ10020");
        jszjMap.put("701020603", "JSZJ10030");
        jszjMap.put("701020612", "JSZJ10040");
        jszjMap.put("701020618", "JSZJ10050");
        jszjMap.put("701020626", "JSZJ10060");
        jszjMap.put("701020607", "JSZJ10070");
        jszjMap.put("701020608", "JSZJ10080");
        jszjMap.put("701020609", "JSZJ10090");
        jszjMap.put("701020610", "JSZJ10100");
        jszjMap.put("701020611", "JSZJ10110");
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        Map<String, Long> discountItem = getYearItem();

        // 组织
        QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(bussinessParamsVo.getOrgId()));
        // 开始日期
        QFilter startDateFilter = new QFilter("skssqq", "=", bussinessParamsVo.getStartDate());
        // 结束日期
        QFilter endDateFilter = new QFilter("skssqz", "=", bussinessParamsVo.getEndDate());

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_zczjtx_summary01", "zczzyz,bnzjtxzzje,ljzjtxzzje,zcjsjc,bnsszjtxze,bnxsjszc,ljsszjtxje,itemtype", new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, Object> map = new HashMap(16);
            String itemtype = dynamicObject.getString("itemtype");
            // Blank codes are dropped before any lookup, so they never produce a row.
            if(StringUtil.isBlank(itemtype)) {
                continue;
            }
            // Example: 701020601 becomes JSZJ10010; a code not in the map passes through as it
            // stands.
            String oldItemtype = jszjMap.get(itemtype);
            if(!StringUtil.isBlank(oldItemtype)) {
                itemtype = oldItemtype;
            }
            Long id = discountItem.get(itemtype);

            // A code with no tree node yields no row, so its amounts are left out of the table.
            if (id != null) {
                // Field values are copied as get returns them, with no conversion or null
                // defaulting.
                map.put(dyn + "zcyz", dynamicObject.get("zczzyz"));
                map.put(dyn + "bnzjtxe", dynamicObject.get("bnzjtxzzje"));
                map.put(dyn + "ljzjtxe", dynamicObject.get("ljzjtxzzje"));
                map.put(dyn + "zcjsjc", dynamicObject.get("zcjsjc"));
                map.put(dyn + "sszjtxe", dynamicObject.get("bnsszjtxze"));
                map.put(dyn + "ybgdjsdzjtxe", dynamicObject.get("bnxsjszc"));
                map.put(dyn + "ssljzjtxe", dynamicObject.get("ljsszjtxje"));
                map.put(dyn + "item", id);
                list.add(map);
            }
        }

        return list;
    }

    /**
     * Maps number to id for acce-type nodes of the qysdsnb template. On duplicate numbers the
     * first is kept, and an empty result makes query return an empty list.
     */
    private Map<String, Long> getYearItem() {
        QFilter q1 = new QFilter("template", "=", "qysdsnb");
        QFilter q2 = new QFilter("type", "=", "acce");
        // Only nodes whose parent field equals this fixed id are loaded.
        QFilter q3= new QFilter("parent", "=", 2155043629771673600L);
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_yearitems_tree",
                "id,name,number", new QFilter[]{q1, q2,q3});
        if (discountTrees != null && discountTrees.length > 0) {
            return Arrays.stream(discountTrees).collect(Collectors.toMap(s -> s.getString("number"),
                    s -> s.getLong("id"), (k1, k2) -> k1));

        }
        return new HashMap<>(16);
    }
}
