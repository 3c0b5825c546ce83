/*
 * Builds the tax-preference dynamic rows, where each row holds an item id and an amount under the
 * tccit_qysds_a100000_dyna# prefix. query resolves item numbers to ids from tpo_discount_tree. It
 * then adds at most one R&D additional-deduction row chosen from tccit_dev_jjkc_summary, the
 * investment-income rows that getfhmstjtzsydg derives from the b105037 and b105036 summaries, and
 * one row per b105038 line mapped through PROJECT_MAP. All sources are filtered by the same
 * organisation and exact skssqq/skssqz period. A final pass removes rows whose amount is not above
 * zero.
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * @description 优惠项目
 * @see kd.taxc.tccit.business.dynamicrow.YhxmFetchDataPlugin
 */
public class YhxmFetchDataPlugin extends AbstractDynamicListBasePlugin {

    /**
     * Prefix for the item and amount keys of every output map.
     */
    private String dyna = "tccit_qysds_a100000_dyna#";
    public static final String TCCIT_DG_B105037_SUM = "tccit_dg_b105037_sum";
    public static final String TCCIT_DG_B105036_SUM = "tccit_dg_b105036_sum";
    public static final String TCCIT_DG_B105038_SUM = "tccit_dg_b105038_sum";
    private static final String DEV_JJKC_SUM = "tccit_dev_jjkc_summary";
    /**
     * Maps itemno values of the b105038 summary to item numbers in the tree; an itemno not listed
     * here produces no row.
     */
    private static Map<String,String> PROJECT_MAP = new HashMap<>(16);

    static {
        PROJECT_MAP.put("1.1","MSSR00030");
        PROJECT_MAP.put("1.2","MSSR00060");
        PROJECT_MAP.put("1.3","MSSR00070");
        PROJECT_MAP.put("1.4","MSSR00080");
        PROJECT_MAP.put("1.5","MSSR00090");
        PROJECT_MAP.put("1.6.1","MSSR00100");
        PROJECT_MAP.put("1.6.2","MSSR99999");

        PROJECT_MAP.put("2.5","JJSR00010");
        PROJECT_MAP.put("2.6","JJSR00020");
        PROJECT_MAP.put("2.1","JJSR00030");
        PROJECT_MAP.put("2.2","JJSR00041");
        PROJECT_MAP.put("2.3","JJSR00042");
        PROJECT_MAP.put("2.4","JJSR00043");
        PROJECT_MAP.put("2.7","JJSR99999");
        PROJECT_MAP.put("3.3.1","JJKC00031");
        PROJECT_MAP.put("3.2","JJKC00051");
    }

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(bussinessParamsVo.getOrgId()));
        QFilter startDateFilter = new QFilter("skssqq", QCP.equals, bussinessParamsVo.getStartDate());
        QFilter endDateFilter = new QFilter("skssqz", QCP.equals, bussinessParamsVo.getEndDate());
        BigDecimal zore = new BigDecimal(0);
        // The map is loaded once and shared by every lookup below, so a number missing from the
        // tree simply finds no id.
        Map<String, Long> yearItem = getYearItem();
        // 查询研发费用加计扣除
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query(DEV_JJKC_SUM,
                "itemtype,deductiontype,jjkcbljjsff,amount",
                new QFilter[]{orgFilter,startDateFilter,endDateFilter});
        // 查询一般企业收入加计扣除
        DynamicObjectCollection collection = QueryServiceHelper.query(TCCIT_DG_B105038_SUM,
                "itemno,itemnumber,ssyhje",
                new QFilter[]{orgFilter,startDateFilter,endDateFilter});
        // The deduction type and method both come from the first row whose itemtype is kxssl. A
        // missing row or null field gives an empty type and a method of 0, and 0 matches no branch
        // below, so no R&D row is added.
        String deductiontype = getValue(dynamicObjectCollection,"kxssl","deductiontype")== null? "": (String) getValue(dynamicObjectCollection,"kxssl","deductiontype");
        Object value = getValue(dynamicObjectCollection, "kxssl", "jjkcbljjsff");
        // Only a Long value is used; a value of any other type counts as 0.
        long jjkcbljjsff = value instanceof Long ? (long)value : 0;
        // The amount comes from the first row whose itemtype is bndyffyjjkcze and defaults to
        // zero.
        BigDecimal amount = getValue(dynamicObjectCollection,"bndyffyjjkcze","amount")== null ? zore : (BigDecimal)getValue(dynamicObjectCollection,"bndyffyjjkcze","amount");
        Map<String,Object> map = new HashMap<>(16);
        // 查询研发加计扣除本年发生费用加计扣除额
        if (("1".equals(deductiontype) || "2".equals(deductiontype)  || StringUtil.isBlank(deductiontype)) && jjkcbljjsff == 1642679715515127812L) {
            map.put(dyna + "item", yearItem.get("JJKC00014"));
            map.put(dyna + "amount",amount);
            list.add(map);
        } else if (("1".equals(deductiontype) || "2".equals(deductiontype)  || StringUtil.isBlank(deductiontype) ) && jjkcbljjsff == 1642679715515127808L) {
            map.put(dyna + "item", yearItem.get("JJKC00015"));
            map.put(dyna + "amount",amount);
            list.add(map);
        } else if ("3".equals(deductiontype) && jjkcbljjsff == 1642679715515127812L) {
            map.put(dyna + "item", yearItem.get("JJKC00024"));
            map.put(dyna + "amount",amount);
            list.add(map);
        } else if ("3".equals(deductiontype) && jjkcbljjsff == 1642679715515127808L) {
            map.put(dyna + "item", yearItem.get("JJKC00025"));
            map.put(dyna + "amount",amount);
            list.add(map);
        }
        // 获取符合条件投资收益dg数据
        List<Map<String, Object>> fhmstjtzsydgList = getfhmstjtzsydg(orgFilter, startDateFilter, endDateFilter, yearItem);
        // Every row from getfhmstjtzsydg went through setDynListMap, so each one already has a
        // positive amount and a resolved id.
        if(CollectionUtils.isNotEmpty(fhmstjtzsydgList)){
            list.addAll(fhmstjtzsydgList);
        }
        for (DynamicObject dynamicObject : collection) {
            String itemno = dynamicObject.getString("itemno");
            // An itemno missing from PROJECT_MAP gives a null number, which finds no id, so
            // setDynListMap adds nothing for it.
            String projectNumber = PROJECT_MAP.get(itemno);
            BigDecimal ssyhje = dynamicObject.getBigDecimal("ssyhje");
            setDynListMap(projectNumber, ssyhje, yearItem, list);
        }
        // 删除金额不大于零的行
        list.removeIf(m -> {
            Object amt = m.get(dyna + "amount");
            return amt instanceof BigDecimal && ((BigDecimal)amt).compareTo(BigDecimal.ZERO) <= 0;
        });
        return list;
    }

    /**
     * 获取符合条件投资收益dg数据
     */
    private List<Map<String, Object>> getfhmstjtzsydg(QFilter orgFilter, QFilter startDateFilter, QFilter endDateFilter, Map<String, Long> yearItem) {
        List<Map<String, Object>> dynList = new ArrayList<>(16);
        // 从b105037汇总表获取投资收益dg数据
        DynamicObjectCollection fhtjTzsydgCollection = QueryServiceHelper.query(TCCIT_DG_B105037_SUM,
                "investtype,mssrje", new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        // Each summary becomes an investtype-to-amount map in which duplicate types keep the first
        // row, and getOrDefault below turns a missing type into zero.
        Map<String, Object> fhtjTzsydgMap = fhtjTzsydgCollection.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("investtype"),
                dynamicObject -> dynamicObject.getBigDecimal("mssrje"), (a, b) -> a));
        // 从b105036汇总表获取投资收益dg数据
        DynamicObjectCollection qshczGxsdtzdgCollection = QueryServiceHelper.query(TCCIT_DG_B105036_SUM,
                "investtype,tzhdmsyhje", new QFilter[]{orgFilter, startDateFilter, endDateFilter});
        Map<String, Object> qshczGxsdtzdgMap = qshczGxsdtzdgCollection.stream().collect(Collectors.toMap(dynamicObject -> dynamicObject.getString("investtype"),
                dynamicObject -> dynamicObject.getBigDecimal("tzhdmsyhje"), (a, b) -> a));
        // Investment types are matched by their localized display text, so summary investtype
        // values must equal these loaded strings exactly.
        String gzInvestType = ResManager.loadKDString("国债","YearCalcSummaryPageService_0", "taxc-tccit", new Object[0]);
        String zjtzInvestType = ResManager.loadKDString("直接投资居民企业","YearCalcSummaryPageService_8", "taxc-tccit", new Object[0]);
        String gptzhgthgtzInvestType = ResManager.loadKDString("股票投资 (沪港通H股投资)", "YearCalcSummaryPageService_3", "taxc-tccit", new Object[0]);
        String gptzhgtsgtzInvestType = ResManager.loadKDString("股票投资 (深港通H股投资)", "YearCalcSummaryPageService_4", "taxc-tccit", new Object[0]);
        String gptzbhhgInvestType = ResManager.loadKDString("股票投资 (不含H股)", "YearCalcSummaryPageService_2", "taxc-tccit", new Object[0]);
        String cxqycdrInvestType = ResManager.loadKDString("创新企业CDR", "YearCalcSummaryPageService_5", "taxc-tccit", new Object[0]);
        String yxzInvestType = ResManager.loadKDString("永续债 (权益性)", "YearCalcSummaryPageService_9", "taxc-tccit", new Object[0]);
        String zqtzjjInvestType = ResManager.loadKDString("证券投资基金", "YearCalcSummaryPageService_7", "taxc-tccit", new Object[0]);
        String dfzfzqInvestType = ResManager.loadKDString("地方政府债券", "YearCalcSummaryPageService_10", "taxc-tccit", new Object[0]);
        // 国债
        BigDecimal gz = (BigDecimal) fhtjTzsydgMap.getOrDefault(gzInvestType, BigDecimal.ZERO);
        // Government bonds, securities funds and local government bonds use b105037 alone, while
        // the five equity lines also add the matching b105036 amount.
        setDynListMap("MSSR00010",gz, yearItem, dynList);
        // 直接投资及股票投资(不含H股)
        BigDecimal zjtz = Arrays.asList(zjtzInvestType,gptzbhhgInvestType).stream().map(a->((BigDecimal)fhtjTzsydgMap.getOrDefault(a,BigDecimal.ZERO)).add(((BigDecimal) qshczGxsdtzdgMap.getOrDefault(a,BigDecimal.ZERO)))).reduce(BigDecimal.ZERO,BigDecimal::add);
        // 股票投资沪港通H股投资
        BigDecimal gptzhgt = ((BigDecimal) fhtjTzsydgMap.getOrDefault(gptzhgthgtzInvestType, BigDecimal.ZERO)).add((BigDecimal) qshczGxsdtzdgMap.getOrDefault(gptzhgthgtzInvestType, BigDecimal.ZERO));
        // 股票投资深港通H股投资
        BigDecimal gptzsgt = ((BigDecimal) fhtjTzsydgMap.getOrDefault(gptzhgtsgtzInvestType, BigDecimal.ZERO)).add((BigDecimal) qshczGxsdtzdgMap.getOrDefault(gptzhgtsgtzInvestType, BigDecimal.ZERO));
        // 创新企业CDR
        BigDecimal cxqy = ((BigDecimal) fhtjTzsydgMap.getOrDefault(cxqycdrInvestType, BigDecimal.ZERO)).add((BigDecimal) qshczGxsdtzdgMap.getOrDefault(cxqycdrInvestType, BigDecimal.ZERO));
        // 永续债
        BigDecimal yxz = ((BigDecimal) fhtjTzsydgMap.getOrDefault(yxzInvestType, BigDecimal.ZERO)).add((BigDecimal) qshczGxsdtzdgMap.getOrDefault(yxzInvestType, BigDecimal.ZERO));
        // 上述各项合计
        BigDecimal sum = zjtz.add(gptzhgt).add(gptzsgt).add(cxqy).add(yxz);
        // MSSR00020 carries the total of the five equity lines. For example, direct investment of
        // 100 plus 20 from the two tables and non-H stock of 30 give zjtz 150; with the H-share,
        // CDR and perpetual bond lines at zero, MSSR00020 and MSSR00021 both carry 150.
        setDynListMap("MSSR00020", sum , yearItem, dynList);
        setDynListMap("MSSR00021",zjtz, yearItem, dynList);
        setDynListMap("MSSR00022",gptzhgt, yearItem, dynList);
        setDynListMap("MSSR00023", gptzsgt, yearItem, dynList);
        setDynListMap("MSSR00024", cxqy, yearItem, dynList);
        setDynListMap("MSSR00025", yxz, yearItem, dynList);
        // 证券投资基金
        BigDecimal zqtzjj = (BigDecimal) fhtjTzsydgMap.getOrDefault(zqtzjjInvestType, BigDecimal.ZERO);
        setDynListMap("MSSR00040", zqtzjj, yearItem, dynList);
        // 地方政府债券
        BigDecimal dfzfzq = (BigDecimal) fhtjTzsydgMap.getOrDefault(dfzfzqInvestType, BigDecimal.ZERO);
        setDynListMap("MSSR00050",dfzfzq, yearItem, dynList);
        return dynList;
    }

    /**
     * 给动态行设置值
     */
    private void setDynListMap(String itemtype,BigDecimal amount, Map<String, Long> yearItem, List<Map<String, Object>> dynList) {
        Long item = yearItem.get(itemtype);
        // A row is added only for a positive amount whose number resolves to a non-zero id; amount
        // must not be null.
        if (amount.compareTo(BigDecimal.ZERO) > 0 && item != null && item != 0) {
            Map<String, Object> map = new HashMap<>(16);
            map.put(dyna + "item", item);
            map.put(dyna + "amount",amount);
            dynList.add(map);
        }
    }

    /**
     * Returns the named field from the first row whose itemtype matches, or null when no row
     * matches.
     */
    private Object getValue(DynamicObjectCollection dynamicObjectCollection,String itemtype,String fieldName) {
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (itemtype.equals(dynamicObject.getString("itemtype"))) {
                return dynamicObject.get(fieldName);
            }
        }
        return null;
    }

    /**
     * 获取优惠项目树中项目编码与id的映射
     */
    private Map<String, Long> getYearItem() {
        QFilter q1 = new QFilter("template", QCP.equals, "qysdsnb");
        // Only items of type yhxm in the qysdsnb template are loaded.
        QFilter q2 = new QFilter("type", QCP.equals, "yhxm");
        DynamicObject[] discountTrees = BusinessDataServiceHelper.load("tpo_discount_tree", "id,name,number",
                new QFilter[]{q1, q2});
        if (discountTrees == null || discountTrees.length == 0) {
            return new HashMap<>(16);
        }
        // Numbers map to ids and the first item wins on duplicate numbers; an empty load leaves
        // every lookup empty, so setDynListMap adds nothing.
        return Arrays.stream(discountTrees).collect(Collectors.toMap(s ->s.getString("number"), s -> s.getLong("id"), (k1, k2) -> k1));
    }

}
