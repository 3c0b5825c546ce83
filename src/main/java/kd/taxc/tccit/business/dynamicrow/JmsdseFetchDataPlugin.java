/*
 * Builds dynamic rows for a form table whose keys carry the prefix "tccit_qysds_a100000_dynb#".
 * Each row maps an item key to a discount-tree node id and an amount key to an amount. query loads
 * the org's relief summary records for the exact period and indexes amount and canuse by itemtype.
 * It emits rows directly for 4.1 (when its canuse is "true") and for items 5, 6.1, 6.2, 6.3 and
 * 6.6. getDynRow then adds at most one row from the 4.2 or 4.4 group, and getDynRowList adds rows
 * for 4.3, 4.6, 4.4.t/4.4.u and the FTA items, each gated by its group's canuse flag. Summary
 * codes become tree numbers through projects, and tree numbers become ids through getYearItem.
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
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class JmsdseFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Joined with ITEM or AMOUNT to form row keys such as "tccit_qysds_a100000_dynb#item".
     */
    private String dynb = "tccit_qysds_a100000_dynb#";

    private static final String ITEM = "item";
    private static final String AMOUNT = "amount";
    /**
     * Maps summary itemtype codes to discount-tree numbers. Its keys also drive the loop in
     * getDynRowList, and since it is a HashMap, the order of those rows is unspecified.
     */
    private static Map<String, String> projects;
    private static Map<String, String> PROJECTS_4_5;
    static {
        projects = new HashMap<>();
        projects.put("4.1", "JMSE00100");
        projects.put("4.2.a", "JMSE00201");
        projects.put("4.2.b", "JMSE00202");
        projects.put("4.3.a", "JMSE00401");
        projects.put("4.3.b", "JMSE00402");
        projects.put("4.4.t", "JMSE00501");
        projects.put("4.6.a", "JMSE00502");
        projects.put("4.6.b", "JMSE00503");
        projects.put("4.4.u", "JMSE00504");
        projects.put("4.4.h", "JMSE00301");
        projects.put("4.4.g", "JMSE00302");
        projects.put("4.4.e", "JMSE00303");
        projects.put("4.4.k", "JMSE00305");
        projects.put("4.4.s", "JMSE00306");
        projects.put("4.4.r", "JMSE00307");
        projects.put("4.4.p", "JMSE00308");
        projects.put("4.4.n", "JMSE00310");
        projects.put("4.4.b", "JMSE00311");
        projects.put("4.4.c", "JMSE00312");
        projects.put("4.4.f", "JMSE00315");
        projects.put("5", "JMSE00801");
        projects.put("6.1", "JMSE00901");
        projects.put("6.2", "JMSE00902");
        projects.put("6.3", "JMSE01001");
        projects.put("6.6", "JMSE01101");
        projects.put("4.6.c", "JMSE00701");
        projects.put("FTA001", "JMSE00601");
        projects.put("FTA002", "JMSE00602");
        projects.put("FTA003", "JMSE00603");
        projects.put("FTA005", "JMSE00605");
        projects.put("FTA006", "JMSE00606");
        projects.put("FTA007", "JMSE00607");
        projects.put("FTA008", "JMSE00608");
        projects.put("FTA009", "JMSE00609");
        projects.put("FTA013", "JMSE00610");
        projects.put("FTA014", "JMSE00611");


        // For FTA keys, gives the summary itemtype whose amount is used. For example, the FTA001
        // row takes the amount recorded under 4.5.a.
        PROJECTS_4_5 = new HashMap<>();
        PROJECTS_4_5.put("FTA001", "4.5.a");
        PROJECTS_4_5.put("FTA002", "4.5.b");
        PROJECTS_4_5.put("FTA003", "4.5.c");
        PROJECTS_4_5.put("FTA004", "4.5.d");
        PROJECTS_4_5.put("FTA005", "4.5.e");
        PROJECTS_4_5.put("FTA006", "4.5.f");
        PROJECTS_4_5.put("FTA007", "4.5.g");
    }

    /**
     * Order matters here: getDynRow takes the first item in this list with a positive amount.
     */
    private static final List<String> GXJSQYYHLIST = Arrays.asList("4.2.a", "4.2.b");
    /**
     * Also ordered: the first 4.4 item with a positive amount wins, and the items after it are
     * ignored.
     */
    private static final List<String> HYYHLIST = Arrays.asList("4.4.h", "4.4.g", "4.4.e",
            "4.4.k", "4.4.s", "4.4.r", "4.4.p", "4.4.n", "4.4.b", "4.4.c", "4.4.f");

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        // 组织
        QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(bussinessParamsVo.getOrgId()));
        // Both period bounds must match exactly; records for a period that merely overlaps the
        // requested one are not found.
        QFilter startDateFilter = new QFilter("skssqq", "=", bussinessParamsVo.getStartDate());
        QFilter endDateFilter = new QFilter("skssqz", "=", bussinessParamsVo.getEndDate());

        BigDecimal zore = new BigDecimal(0);

        // 按编码获取优惠项目id
        Map<String, Long> yearItem = getYearItem();

        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_setz_jmyhhz_summary",
                "itemtype,amountorratio,canuse", new QFilter[]{orgFilter, startDateFilter,
                        endDateFilter});
        // If two records share an itemtype, the later one overwrites the earlier in both maps.
        Map<String, BigDecimal> amountMap = new HashMap(16);
        Map<String, String> canuseMap = new HashMap(16);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            Map<String, Object> map = new HashMap(16);
            String itemtype = dynamicObject.getString("itemtype");
            BigDecimal amount = dynamicObject.getBigDecimal("amountorratio");
            String canuse = dynamicObject.getString("canuse");
            // Both maps are filled before the filter below, so group-level entries such as 4.2 or
            // 4.4, which are not in projects, still supply the canuse flags read later.
            amountMap.put(itemtype, amount);
            canuseMap.put(itemtype, canuse);
            // Only project codes with an amount above zero go on; all other records serve only as
            // lookup data.
            if (!projects.containsKey(itemtype) || !(dynamicObject.getBigDecimal("amountorratio").compareTo(zore) > 0)) {
                // 只反写金额大于0的内容
                continue;
            }
            if ("4.1".equals(itemtype) && "true".equals(canuse)) {
                // The item id is null when the tree has no node with that number; the row is still
                // emitted.
                map.put(dynb + ITEM, yearItem.get(projects.get(itemtype)));
                map.put(dynb + AMOUNT, amount);
            }
            // These five items need no canuse flag; any positive amount is enough.
            if (Arrays.asList("5", "6.1", "6.2", "6.3", "6.6").contains(itemtype)) {
                map.put(dynb + ITEM, yearItem.get(projects.get(itemtype)));
                map.put(dynb + AMOUNT, amount);
            }
            // Other project codes leave the map empty here because getDynRow or getDynRowList emit
            // them, so skipping them prevents duplicate rows.
            if (map.size() > 0) {
                list.add(map);
            }
        }
        Map<String, Object> gxMap = getDynRow(amountMap, canuseMap, yearItem);
        // An empty map from getDynRow means no 4.2 or 4.4 item qualified.
        if (!CollectionUtils.isEmpty(gxMap)) {
            list.add(gxMap);
        }

        // 4.3、4.6、4.5 项目的动态行
        List<Map<String, Object>> dynList = getDynRowList(amountMap, canuseMap, yearItem);
        if (!CollectionUtils.isEmpty(dynList)) {
            list.addAll(dynList);
        }
        return list;
    }

    /**
     * Each projects key passes at most one of the three checks below, since their prefixes differ.
     * A 4.3 or 4.6 item is gated by its group's flag (for example 4.3), not by its own canuse.
     */
    private List<Map<String, Object>> getDynRowList(Map<String, BigDecimal> amountMap,
                                                    Map<String, String> canuseMap,
                                                    Map<String, Long> yearItem) {
        List<Map<String, Object>> list = new ArrayList<>(16);

        for (Map.Entry<String, String> entry : projects.entrySet()) {
            String itemtype = entry.getKey();
            String itemValue = entry.getValue();
            // 4.3 if canuse == true
            if (itemtype.startsWith("4.3.") && "true".equals(canuseMap.get("4.3")) && amountMap.getOrDefault(itemtype,
                    BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                Map<String, Object> map = new HashMap(16);
                map.put(dynb + ITEM, yearItem.get(itemValue));
                map.put(dynb + AMOUNT, amountMap.get(itemtype));
                list.add(map);
            }

            //4.6 if  canuse == true; 4.4.t and 4.4.u if 4.4 canuse == true
            if ((itemtype.startsWith("4.6.") && "true".equals(canuseMap.get("4.6"))
                    || ("4.4.t".equals(itemtype) || "4.4.u".equals(itemtype)) && "true".equals(canuseMap.get("4.4")))
                    && amountMap.getOrDefault(itemtype, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                Map<String, Object> map = new HashMap(16);
                map.put(dynb + ITEM, yearItem.get(itemValue));
                map.put(dynb + AMOUNT, amountMap.get(itemtype));
                list.add(map);
            }

            // 4.5 if  canuse == true
            if (itemtype.startsWith("FTA") && "true".equals(canuseMap.get("4.5"))) {
                BigDecimal amount = amountMap.getOrDefault(PROJECTS_4_5.get(itemtype), BigDecimal.ZERO);
                if (amount.compareTo(BigDecimal.ZERO) > 0) {
                    Map<String, Object> map = new HashMap(16);
                    map.put(dynb + ITEM, yearItem.get(itemValue));
                    map.put(dynb + AMOUNT, amount);
                    list.add(map);
                }
            }
        }
        return list;
    }

    /**
     * Returns at most one row. When 4.2 is usable and has a positive item, 4.4 is never looked at.
     * For example, 4.2.a at 0 and 4.2.b at 50 give a JMSE00202 row of 50.
     */
    private Map<String, Object> getDynRow(Map<String, BigDecimal> amountMap, Map<String, String> canuseMap, Map<String, Long> yearItem) {
        Map<String, Object> map = new HashMap(16);
        // 按顺序取第一个金额大于0的项目
        if ("true".equals(canuseMap.get("4.2"))) {
            for (String itemtype : GXJSQYYHLIST) {
                if (amountMap.getOrDefault(itemtype, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                    map.put(dynb + ITEM, yearItem.get(projects.get(itemtype)));
                    map.put(dynb + AMOUNT, amountMap.get(itemtype));
                    return map;
                }
            }
        }

        // 4.4
        if ("true".equals(canuseMap.get("4.4"))) {
            for (String itemtype : HYYHLIST) {
                if (amountMap.getOrDefault(itemtype, BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                    map.put(dynb + ITEM, yearItem.get(projects.get(itemtype)));
                    map.put(dynb + AMOUNT, amountMap.get(itemtype));
                    return map;
                }
            }

            // 4.4.i and 4.4.j are not in projects and are only emitted here as one summed row. For
            // example, 100 and 20 give JMSE00304 with 120.
            if (amountMap.getOrDefault("4.4.i", BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0 ||
                    amountMap.getOrDefault("4.4.j", BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                map.put(dynb + ITEM, yearItem.get("JMSE00304"));
                map.put(dynb + AMOUNT, amountMap.getOrDefault("4.4.i", BigDecimal.ZERO).add(amountMap.getOrDefault("4.4.j", BigDecimal.ZERO)));
                return map;
            }

            // Likewise, 4.4.l and 4.4.m are summed into one JMSE00309 row, but only when no
            // earlier 4.4 item matched.
            if (amountMap.getOrDefault("4.4.l", BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0 ||
                    amountMap.getOrDefault("4.4.m", BigDecimal.ZERO).compareTo(BigDecimal.ZERO) > 0) {
                map.put(dynb + ITEM, yearItem.get("JMSE00309"));
                map.put(dynb + AMOUNT, amountMap.getOrDefault("4.4.l", BigDecimal.ZERO).add(amountMap.getOrDefault("4.4.m", BigDecimal.ZERO)));
                return map;
            }
        }
        // An empty map tells query to add nothing.
        return map;
    }

    /**
     * Maps tree node number to id for the qysdsnb template's yhxm nodes. On duplicate numbers the
     * first node loaded is kept, and when none are found the map is empty, so every row gets a
     * null item id.
     */
    private Map<String, Long> getYearItem() {
        QFilter q1 = new QFilter("template", "=", "qysdsnb");
        QFilter q2 = new QFilter("type", "=", "yhxm");
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree",
                "id,name,number", new QFilter[]{q1, q2});
        if (discountTrees != null && discountTrees.length > 0) {
            return Arrays.stream(discountTrees).collect(Collectors.toMap(s -> s.getString("number"),
                    s -> s.getLong("id"), (k1, k2) -> k1));

        }
        return new HashMap<>(16);
    }
}
