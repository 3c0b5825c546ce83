/*
 * Builds the project income reduction rows, each with an item, a declared amount and an accrued
 * draft amount. Declared amounts come from the current period's declared quarterly return, limited
 * to the children of one fixed discount-tree node, with accrued set to zero. Draft totals from the
 * latest period named in the extend params are then added: income reduction totals first, then
 * technology-transfer totals of type "4". Each draft amount is added to a row for the same item or
 * its parent, or it starts a new row with a declared amount of zero.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.common.enums.DiscountTreeEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * @description: 取项目所得减免动态行：本期已申报金额及最近一期草稿计提金额
 */
public class SdjmDynamicRowListFetchPlugin extends AbstractCitrtaDynamicRowListFetchPlugin {

    /**
     * Parent node in tpo_discount_tree whose children define the reduction items.
     */
    private Long ID = 1251290476204538880L;
    private String DRAFTDETAIL = "tccit_incred_sum_sjjt";
    private String DECLAREDYNROW = "tccit_qysds_ext_dyn2";
    private String JSZRDG_DETAIL = "tccit_nontax_sum_m_sjjt";


    /**
     * Output column keys: item, accrued draft amount and declared amount.
     */
    private String ITEMKEY = "nszlbd_81#jmssrjjsrjjkc";
    private String JTJEKEY = "nszlbd_81#nszlb_jtje";
    private String SBJEKEY = "nszlbd_81#nszlb_sbje";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // bussinessParamsVo是模板计算时所需要的参数，比如当前Orgid，期间date
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter startDateFilter = new QFilter("skssqq", "=", startDate);
        QFilter endDateFilter = new QFilter("skssqz", "=", endDate);
        QFilter typeFilter = new QFilter("type","=","qysdsjb");
        // Only a return already declared for exactly this period is used.
        QFilter statusFilter = new QFilter("declarestatus","=","declared");
        // 首先查询本期申报表
        DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id", new QFilter[] {
                orgFilter, startDateFilter, endDateFilter,typeFilter,statusFilter
        });
        List<Map<String,Object>> result=new ArrayList<>();
        if(declareMain!=null){//查询得到本期申报表
            // 减免项目节点下的子节点
            QFilter mssrFilter=new QFilter("parent","=",ID);
            // If the node has no children, the in-filter below gets an empty list.
            DynamicObjectCollection allMssrCollection=QueryServiceHelper.query("tpo_discount_tree","id",new QFilter[]{mssrFilter});
            List<Long> allMssrList=allMssrCollection.stream().map(e->e.getLong("id")).collect(Collectors.toList());
            String sbbid=declareMain.getString("id");
            QFilter sbbFilter=new QFilter("sbbid","=",sbbid);
            QFilter itemFilter=new QFilter("item","in",allMssrList);
            DynamicObjectCollection yhsxCollection=QueryServiceHelper.query(DECLAREDYNROW, "item,itemamount", new QFilter[] { sbbFilter,itemFilter });
            if(CollectionUtils.isNotEmpty(yhsxCollection)){
                yhsxCollection.forEach(e->{
                    Map<String,Object> map=new HashMap<>(16);
                    map.put(ITEMKEY,e.getLong("item"));
                    map.put(JTJEKEY,BigDecimal.ZERO);
                    map.put(SBJEKEY,e.getBigDecimal("itemamount"));
                    result.add(map);
                });
            }
        }
        // 查询最近一期草稿数据
        Date skssqq = DateUtils.stringToDate((String) bussinessParamsVo.getExtendParams().get("latestSkssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) bussinessParamsVo.getExtendParams().get("latestSkssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        // Only rows with a positive total are loaded, so zero drafts never create rows.
        QFilter filter1 = new QFilter("incredtotal", ">", 0);
        DynamicObject[] nontaxSummary = BusinessDataServiceHelper.load(DRAFTDETAIL, "incredtotal,rule.itemchoicename",
                new QFilter[] { orgFilter,startFilter,endFilter,filter1 });

        // 查询最近一期技术转让汇总数据
        QFilter filter2 = new QFilter("nontaxtotal",">",0).and(new QFilter("type","=","4"));
        DynamicObject[] jszrSummary = BusinessDataServiceHelper.load(JSZRDG_DETAIL, "nontaxtotal,ruleid",new QFilter[] { orgFilter,startFilter,endFilter,filter2 });
        // 草稿金额累加到计提金额
        setValue(nontaxSummary,result,"incredtotal");
        // Called after the first setValue, so technology-transfer amounts can add to rows created
        // from income reduction drafts.
        setValue(jszrSummary,result,"nontaxtotal");
        return result;
    }

    private void setValue(DynamicObject[] dynamicObjects, List<Map<String, Object>> result, String amountFieldName){
        if(dynamicObjects!=null){
            for (DynamicObject obj : dynamicObjects) {
                // Technology-transfer rows carry the item id in ruleid; the others carry it in the
                // rule's itemchoicename reference.
                String item ="nontaxtotal".equals(amountFieldName)?obj.getString("ruleid")
                        :obj.getDynamicObject("rule.itemchoicename").getString("id");
                // Matches a row whose item equals this leaf or equals its parent from
                // DiscountTreeEnum; for example, a declared row for item P and a draft of 30 on a
                // child of P raises that row's accrued amount to 30, leaving its declared amount
                // unchanged.
                Map<String,Object> map=(Map)result.stream().filter(e->String.valueOf(e.get(ITEMKEY)).equals(item)||
                        StringUtils.equals(DiscountTreeEnum.getparentidByleafid(item),e.get(ITEMKEY).toString())
                )
                        .findFirst().orElse(null);
                if(map==null){
                    map=new HashMap<>(16);
                    // New rows store the item as a String, while declared rows hold a Long; the
                    // String.valueOf match above handles both.
                    map.put(ITEMKEY,item);
                    map.put(JTJEKEY,obj.getBigDecimal(amountFieldName));
                    map.put(SBJEKEY,BigDecimal.ZERO);
                    result.add(map);
                }else{
                    BigDecimal dgmount = ((BigDecimal)map.get(JTJEKEY)).add(obj.getBigDecimal(amountFieldName));
                    map.put(JTJEKEY,dgmount);
                }
            }
        }
    }

}
