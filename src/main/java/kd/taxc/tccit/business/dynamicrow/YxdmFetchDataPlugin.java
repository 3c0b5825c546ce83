/*
 * Builds the tax-credit dynamic rows. query reads tccit_yh_taxcredit_sum for the organisation and
 * exact period without the hj line, groups the rows by ewblxh, and sums taxamount per group. It
 * emits one row for each group whose total is positive. Each row holds the item id whose tree
 * number equals ewblxh, the total as tze, and a fixed dmbl of 0.1.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description:税额抵免动态行
 * @see: kd.taxc.tccit.business.dynamicrow.YxdmFetchDataPlugin
 */
public class YxdmFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Prefix for the item, tze and dmbl keys.
     */
    private String dyn = "tccit_qysds_a107050_dyn#1#";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);

        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(bussinessParamsVo.getOrgId()));
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, bussinessParamsVo.getStartDate()).and(new QFilter("skssqz", QCP.equals, bussinessParamsVo.getEndDate()));
        // The query itself filters out rows whose ewblxh is hj, so the totals below are built only
        // from detail lines.
        QFilter hjFilter = new QFilter("ewblxh", QCP.not_equals, "hj");
        //排除合计行
        String selectFields = "ewblxh,itemtype,itemname,taxamount";
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_yh_taxcredit_sum",
                selectFields,
                new QFilter[]{orgFilter, dateFilter, hjFilter}, "itemno");
        if (dynamicObjectCollection != null) {
            Map<String, Long> map = getYearItem();
            // groupingBy returns a HashMap, so output rows follow its iteration order rather than
            // the itemno sort of the query.
            Map<String, List<DynamicObject>> collect = dynamicObjectCollection.stream().collect(Collectors.groupingBy(s -> s.getString("ewblxh")));
            for (Map.Entry<String, List<DynamicObject>> entry : collect.entrySet()) {
                String ewblxh = entry.getKey();
                List<DynamicObject> value = entry.getValue();
                // The id is looked up by ewblxh, and a group with no tree entry is still emitted
                // with a null item.
                Long yearItemId = map.get(ewblxh);
                Map<String,Object> result = new HashMap<>(16);
                result.put(dyn+ "item",yearItemId);
                // Example: two rows under one ewblxh with taxamount 30 and 20 give tze 50, while a
                // total of zero or less skips the group.
                BigDecimal sumTze = value.stream().map(s -> s.getBigDecimal("taxamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
                if (BigDecimal.ZERO.compareTo(sumTze) >= 0) {
                    continue;
                }
                result.put(dyn + "tze",sumTze);
                result.put(dyn + "dmbl","0.1");
                list.add(result);
            }
        }

        return list;
    }


    /**
     * 获取税收优惠项目树中项目编码与id的映射
     */
    private Map<String, Long> getYearItem() {
        // Only items of type ssyh in the qysdsnb template are loaded, and duplicate numbers keep
        // the first id.
        QFilter q1 = new QFilter("template", QCP.equals, "qysdsnb");
        QFilter q2 = new QFilter("type", QCP.equals, "ssyh");
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree", "id,name,number",
                new QFilter[]{q1, q2});
        if (discountTrees == null || discountTrees.length == 0) {
            return new HashMap<>(16);
        }
        return Arrays.stream(discountTrees).collect(Collectors.toMap(s ->s.getString("number"), s -> s.getLong("id"), (k1, k2) -> k1));
    }

}
