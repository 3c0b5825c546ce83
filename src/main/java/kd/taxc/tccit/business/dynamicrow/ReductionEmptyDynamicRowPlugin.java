/*
 * Builds the reduction item rows for the quarterly corporate income tax return. It sums the
 * current period's 23a calculation details under the four fixed parent items, or under each row's
 * own item when its parent is not fixed. It then adds 23b details whose names match two
 * technology-transfer reductions. Finally it puts in front zero-amount rows for items that had a
 * positive amount on the previous period's declared return but do not appear now.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @Description 取本期减免项次金额，并补上上期已申报而本期没有的项次（金额为0）
 **/
public class ReductionEmptyDynamicRowPlugin  extends AbstractDynamicListBasePlugin { private static final String TEMPLATE_TYPE = "qysdsjb";
    private static final String TEMPLATE_TYPE_HDZS ="qysds_hdzs_jb";
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        //固定项次
        List<Long> parentList = new ArrayList<>(16);
        // Fixed parent item ids; 23a rows under one of these are summed into the parent.
        parentList.add(1251291455079617536L);
        parentList.add(1251293230964685832L );
        parentList.add(1251311479760632832L);
        parentList.add(1251293857509817344L);

        QFilter orgFilter =new QFilter("org","=",Long.valueOf(bussinessParamsVo.getOrgId()));
        QFilter skssqqFilter = new QFilter("skssqq", "=", bussinessParamsVo.getStartDate());
        QFilter skssqzFilter = new QFilter("skssqz", "=", bussinessParamsVo.getEndDate());
        //获取23a项次明细
        QFilter itemtypeFilter = new QFilter("itemno", "like", "23a(%");
        // Covers item numbers beginning with "23a(".
        DynamicObjectCollection dataSet = QueryServiceHelper.query("tccit_seasonal_calc_det", "rule.itemchoicename.id ruleid," +
                "rule.itemchoicename.parent.id as parentruleid,sumamount", new QFilter[] {
                orgFilter, skssqqFilter, skssqzFilter, itemtypeFilter }, null);
        // Replaces the empty list with the merged 23a rows; their order follows HashMap iteration.
        list = mergeAmount(dataSet, parentList);//合并数据

        //获取23b项次明细
        itemtypeFilter = new QFilter("itemno", "like", "23b(%");
        DynamicObjectCollection dataSet3 = QueryServiceHelper.query("tccit_seasonal_calc_det", "rule.itemchoicename.id ruleid," +
                        "rule.itemchoicename.parent.id as parentruleid,name,sumamount", new QFilter[] { orgFilter, skssqqFilter,
                skssqzFilter, itemtypeFilter }, null);
        // Rows whose name matches neither localized text are skipped; each match adds its own row,
        // and matches are not merged.
        for (DynamicObject dynamicObject : dataSet3) {
            String name = dynamicObject.getString("name");
            // The name is compared with the localized text for the current language, so the stored
            // name must be in that same language.
            if (name.equals(ResManager.loadKDString("符合条件的一般技术转让项目所得减免累计数", "ReductionEmptyDynamicRowPlugin_0", "taxc-tccit",new Object[0]))){
                Map<String, Object> map = new HashMap<>(16);
                map.put("tccit_qysds_ext_dyn2#1#item",1251314201905871872L);
                map.put("tccit_qysds_ext_dyn2#1#itemamount",dynamicObject.getBigDecimal("sumamount"));
                list.add(map);
            }else if (name.equals(ResManager.loadKDString("符合条件的中关村国家自主创新示范区特定区域技术转让项目所得减免累计数", "ReductionEmptyDynamicRowPlugin_1", "taxc-tccit",new Object[0]))){
                Map<String, Object> map = new HashMap<>(16);
                map.put("tccit_qysds_ext_dyn2#1#item",1251314201905871873L);
                map.put("tccit_qysds_ext_dyn2#1#itemamount",dynamicObject.getBigDecimal("sumamount"));
                list.add(map);
            }
        }
        // Returns null in the first quarter of a year or when no declared return is found, and
        // mergeList then returns the current rows unchanged.
        DynamicObjectCollection lastDeclare = getLastDeclare(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        list = mergeList(lastDeclare, list);

        return list;
    }

    // 将金额合并归集为parentList中的项次
    private List<Map<String, Object>> mergeAmount(DynamicObjectCollection dataSet, List<Long> parentList) {
        Map<Long, Map<String, Object>> totalMap = new HashMap<>(16);
        List<Map<String, Object>> result = new ArrayList<>(16);
        for (DynamicObject row : dataSet) {
            // Tries the parent item first so that children of a fixed item are summed together.
            Long ruleid = row.getLong("parentruleid");
            //如果不是固定项次，就以项次列作为新的项次
            if (!parentList.contains(ruleid)) {
                ruleid = row.getLong("ruleid");
            }
            // One map per resulting item id, so repeated ids are summed, not duplicated.
            Map<String, Object> map = totalMap.get(ruleid);
            if (map == null) {
                map = new HashMap<>(16);
                map.put("tccit_qysds_ext_dyn2#1#item", ruleid);
                map.put("tccit_qysds_ext_dyn2#1#itemamount", row.getBigDecimal("sumamount"));
            } else {
                map.put("tccit_qysds_ext_dyn2#1#item", ruleid);
                // Adds this row's sumamount to the running total; for example, two children of a
                // fixed parent with 10 and 5 give that parent a row with 15.
                map.put("tccit_qysds_ext_dyn2#1#itemamount", row.getBigDecimal("sumamount").add((BigDecimal) map.get("tccit_qysds_ext_dyn2#1#itemamount")));
            }
            totalMap.put(ruleid, map);

        }
        for (Map.Entry<Long, Map<String, Object>> entry : totalMap.entrySet()) {
            result.add(entry.getValue());
        }
        return result;
    }

    // 合并list，上一期有而当前期没有项次要补
    private List<Map<String, Object>> mergeList(DynamicObjectCollection lastDeclare, List<Map<String, Object>> list) {
        List<Map<String, Object>> result = new ArrayList<>();
        if (lastDeclare!=null) {
            // 遍历上期申报表
            for (DynamicObject row : lastDeclare) {
                Long ruleid = row.getLong("ruleid");
                BigDecimal itemamount = row.getBigDecimal("itemamount");
                // Only positive previous amounts with a valid item id lead to a padding row; zero
                // or negative amounts are never carried over.
                if (ruleid != null && ruleid > 0 && itemamount.compareTo(BigDecimal.ZERO) > 0) {
                    boolean flag= false;
                    // 遍历当前期的项次
                    for (Map<String, Object> map : list) {
                        // Unboxes both ids so the check compares values, not Long references.
                        if (ruleid.longValue() == ((Long) map.get("tccit_qysds_ext_dyn2#1#item")).longValue()) {
                            // 上期有，当前期也有
                            flag = true;
                            break;
                        }
                    }
                    if (!flag) {
                        // 上期有，当前期没有，补上
                        Map<String, Object> map=new HashMap<>(16);
                        map.put("tccit_qysds_ext_dyn2#1#item",ruleid);
                        map.put("tccit_qysds_ext_dyn2#1#itemamount", BigDecimal.ZERO);
                        result.add(map);
                    }

                }
            }
        }
        // Padding rows come first in the result, followed by all current rows.
        result.addAll(list);
        return result;
    }

    // 获取该企业上期已申报申报表的减免项次
    private DynamicObjectCollection getLastDeclare(String orgId, Date skssqq, Date skssqz) {

        // 先计算跨年的情况，如果是跨年第一个季度，就没有上期数据
        Date skssqzLast = DateUtils.addDay(skssqq, -1);
        if (DateUtils.getYearOfDate(skssqq)!= DateUtils.getYearOfDate(skssqzLast)) {
            // 跨年第一个季度
            return null;
        }

        // 上期期末时间段
        QFilter dateFilter = new QFilter("skssqz", "=", skssqzLast);
        QFilter typeFilter = new QFilter("type", "=", TEMPLATE_TYPE);
        QFilter paystatusFilter = new QFilter("declarestatus", "=", "declared");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        // Only declared quarterly returns of type qysdsjb whose period ends on that day are
        // considered.
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[] { dateFilter, orgFilter, typeFilter, paystatusFilter });
        if (CollectionUtils.isEmpty(objects)) {
            return null;
        } else {
            // When several match, the first row returned is used.
            Long lastDeclareId = objects.get(0).getLong("id");
            return QueryServiceHelper.query("tccit_qysds_ext_dyn2", "item.id as ruleid,itemamount", new QFilter[]{new QFilter("sbbid","=",lastDeclareId.toString())});
        }
    }


}
