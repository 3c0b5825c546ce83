/*
 * Builds the one-off deduction dynamic rows. query first loads a number-to-id map from
 * tpo_yearitems_tree, then reads the asset depreciation summary rows for the organisation and the
 * exact tax period. Each row's itemtype is translated through ycxkcMap, and a row is produced only
 * when the resulting code has an id. Every produced map copies seven summary amounts and the item
 * id under the tccit_qysds_a105080_dynb#1# prefix.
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
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description:一次性扣除动态行
 * @see: kd.taxc.tccit.business.dynamicrow.YcxkcFetchDataPlugin
 */
public class YcxkcFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Translates the five listed itemtype codes into year-item numbers; codes not listed here are
     * looked up unchanged.
     */
    private static Map<String,String> ycxkcMap = new HashMap<>(16);
    /**
     * Key prefix shared by every column written into a result map.
     */
    private String dyn = "tccit_qysds_a105080_dynb#1#";

    static {
        ycxkcMap.put("701020604","JSZJ21010");
        ycxkcMap.put("701020613","JSZJ21020");
        ycxkcMap.put("701020606","JSZJ21030");
        ycxkcMap.put("701020625","JSZJ21040");
        ycxkcMap.put("701020627","JSZJ21050");
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        Map<String, Long> discountItem = getYearItem();

        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(bussinessParamsVo.getOrgId()));
        QFilter startDateFilter = new QFilter("skssqq", QCP.equals, bussinessParamsVo.getStartDate());
        QFilter endDateFilter = new QFilter("skssqz", QCP.equals, bussinessParamsVo.getEndDate());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_zczjtx_summary01",
                "zczzyz,bnzjtxzzje,ljzjtxzzje,zcjsjc,bnsszjtxze,bnxsjszc,ljsszjtxje,itemtype",
                new QFilter[]{orgFilter,startDateFilter,endDateFilter});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String,Object> map = new HashMap<>(16);
            String itemtype = dynamicObject.getString("itemtype");
            // A row with a blank itemtype cannot be matched to an item, so it produces no output.
            if (StringUtil.isBlank(itemtype))
                continue;
            // Example: itemtype 701020604 becomes JSZJ21010, and the id for JSZJ21010 is then read
            // from discountItem; an itemtype not in ycxkcMap keeps its own value.
            String newItemtype = ycxkcMap.get(itemtype);
            if (!StringUtil.isBlank(newItemtype)) {
                itemtype =newItemtype;
            }
            Long id = discountItem.get(itemtype);
            // Rows whose code is not among the loaded tree items are dropped, so only items under
            // the filtered parent appear.
            if (id == null)
                continue;
            // Summary field names differ from the target column names; for example, zczzyz is
            // written as zcyz and bnxsjszc as ybgdjsdzjtxe.
            map.put(dyn + "zcyz",dynamicObject.get("zczzyz"));
            map.put(dyn + "bnzjtxe",dynamicObject.get("bnzjtxzzje"));
            map.put(dyn + "ljzjtxe",dynamicObject.get("ljzjtxzzje"));
            map.put(dyn + "zcjsjc",dynamicObject.get("zcjsjc"));
            map.put(dyn + "sszjtxe",dynamicObject.get("bnsszjtxze"));
            map.put(dyn + "ybgdjsdzjtxe",dynamicObject.get("bnxsjszc"));
            map.put(dyn + "ssljzjtxe",dynamicObject.get("ljsszjtxje"));
            map.put(dyn + "item",id);
            list.add(map);

        }

        return list;
    }


    /**
     * 获取年度项目树中一次性扣除项的编码与id映射
     */
    private Map<String, Long> getYearItem() {
        QFilter q1 = new QFilter("template", QCP.equals, "qysdsnb");
        QFilter q2 = new QFilter("type", QCP.equals, "acce");
        // Only direct children of this fixed parent node, within the qysdsnb template and the acce
        // type, are loaded.
        QFilter q3 = new QFilter("parent", QCP.equals, 2155047474111336448L);
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_yearitems_tree", "id,name,number",
                new QFilter[]{q1, q2,q3});
        if (discountTrees == null || discountTrees.length == 0) {
            return new HashMap<>(16);
        }
        // The number becomes the key and the id the value, and when two items share a number the
        // first one loaded wins; an empty or null load gives an empty map, so every summary row is
        // skipped.
        return Arrays.stream(discountTrees).collect(Collectors.toMap(s ->s.getString("number"), s -> s.getLong("id"), (k1, k2) -> k1));
    }
}
