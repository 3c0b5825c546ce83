/*
 * Builds the same rule rows as the summary form's calculation, but as plain maps for a dynamic
 * list rather than as saved records. Each map key joins a row prefix and the summary entity's
 * field name, e.g. tccit_dg_b105020_sum_1#tccit_dg_b105020_sum_zzje. The amounts come from
 * getCellAmount, which adds up the detail entity and tccit_adjust_detail for the organisation and
 * period given in the extend params.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

@Deprecated
public class QekcdgyxjzMultiFetchDataPlugin extends AbstractDynamicListBasePlugin {
    public static final String ZZJE = "zzje";
    /**
     * Row prefix placed before the # in every key of a returned map.
     */
    private static final String ROW = "tccit_dg_b105020_sum_1";
    private Set<String> itemtypes = Sets.newHashSet("301040201", "301040202", "301040203", "301040204", "301040205");

    public List<Map<String,Object>> query(BussinessParamsVo bussinessParamsVo){
        bussinessParamsVo.getOrgId();
        bussinessParamsVo.getStartDate();
        bussinessParamsVo.getEndDate();
        Map<String, Object> customParams = bussinessParamsVo.getExtendParams();

        Object policy = customParams.get("policy");
        // Returns null when the policy turns deduct11 off, but an empty list when no rule matches,
        // so callers can tell the two cases apart.
        if(!Objects.isNull(policy) && !((DynamicObject)policy).getBoolean("deduct11")){
            return null;
        }


        //明细
        @SuppressWarnings("unchecked")
        List<String> orglist= (List<String>) customParams.get("orglist");
        List<DynamicObject> sellRuleList = RuleService.getSharingAndOrgRules(orglist.stream().map(Long::parseLong).collect(Collectors.toList()), RuleTypeEnum.REMAJUST);
        sellRuleList=sellRuleList.stream().filter(s->Objects.nonNull(s.getDynamicObject("item")) && itemtypes.contains(s.getDynamicObject("item").getString("number"))).collect(Collectors.toList());

        List<Map<String,Object>> datas=new ArrayList<>(16);
        if(CollectionUtils.isEmpty(sellRuleList)){
            return datas;
        }

        int index=0;
        for (DynamicObject rule : sellRuleList) {
            Map<String,Object> row=new HashMap<>(16);

            index++;
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.ITEM_NO, index);
            // The itemname key holds the rule's own name; the item's name is not carried over.
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.ITEM_NAME,rule.getString("name"));
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.RULEID,rule.getLong("id"));
            BigDecimal zzje = getAmount(customParams, QekcdgyxjzFormPlugin.ZZJE, rule.getString("id"));
            // ssje repeats zzje and nstz is zero, as in the summary form's calculation.
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.ZZJE,zzje);
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.SSJE,zzje);
            row.put(ROW+"#"+QekcdgyxjzFormPlugin.TCCIT_B105020_SUM+"_"+QekcdgyxjzFormPlugin.NSTZ,BigDecimal.valueOf(0.0));

            datas.add(row);
        }

        return datas;
    }

    private BigDecimal getAmount(Map<String, Object> customParams,String entrytype,String ruleid){
        return getCellAmount(customParams, null, entrytype, null, null, Long.valueOf(ruleid),"tccit_dg_b105020_det");
    }

    protected BigDecimal getCellAmount(Map<String, Object> customParams, String columnType, String entrytype, String rowType, String itemnumber, Long ruleId,String detailEntity) {
        // 组织
        Object orgid = customParams.get("orgid");
        // The filter is on the field org while the params key is orgid, and the value must be a
        // numeric string.
        QFilter orgFilter = new QFilter("org","=", Long.parseLong((String)orgid));

        //所属期起
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        QFilter startFilter =new QFilter("skssqq", "=", skssqq);
        //所属期止
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        QFilter endFilter =new QFilter("skssqz", "=", skssqz);

        //entrytype
        QFilter entrytypeFilter =new QFilter("entrytype", "=", entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter,startFilter,endFilter,entrytypeFilter);
        // The rule and item filters are added only when those values are given; an item number
        // also matches the same number followed by an underscore.
        Optional.ofNullable(ruleId).ifPresent(r->filters.add(new QFilter("ruleid","=",r)));
        Optional.ofNullable(itemnumber).ifPresent(r->filters.add(new QFilter("itemnumber","=",itemnumber).or(new QFilter("itemnumber","=",itemnumber+"_"))));
        // Both queries use the same filter list, so tccit_adjust_detail is matched on the same
        // org, period, entrytype and optional rule and item fields as the detail entity.
        DynamicObjectCollection deductTzDetails=QueryServiceHelper.query(detailEntity,
                "amount,fetchamount", filters.toArray(new QFilter[]{}));
        //当期可用调整额
        BigDecimal amount = deductTzDetails.stream().map(s->s.getBigDecimal("amount")).reduce(BigDecimal.ZERO,BigDecimal::add);

        //调整额
        DynamicObjectCollection adjustDetails= QueryServiceHelper.query("tccit_adjust_detail",
                "ruleid,entrytype,adjustamount,totalamount", filters.toArray(new QFilter[]{}));
        BigDecimal adjustamount = adjustDetails.stream().map(s->s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO,BigDecimal::add);

        // Detail amounts plus adjustments, rounded half up to two decimals: details of 100.005 and
        // 20 with an adjustment of 5 give 125.01.
        return amount.add(adjustamount).setScale(2, BigDecimal.ROUND_HALF_UP);
    }

}
