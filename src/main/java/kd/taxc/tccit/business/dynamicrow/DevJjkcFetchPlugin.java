/*
 * Supplies one cell value on the R&D expense collection sheet. It gathers the org's shared and own
 * SSYH rules and checks whether any rule entry has the requested project type. If one does, the
 * value is recomputed from detail and adjustment rows. If none does, the precomputed sum passed in
 * is returned unchanged. query drives the flow: hasRulesMap groups rule entries by project type,
 * getAmount maps the item type to an item number through RuleAmountFieldEnum, and getCellAmount
 * filters the detail and adjustment entities, sums both and rounds to two decimals.
 */
package kd.taxc.tccit.business.dynamicrow;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleAmountFieldEnum;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * @description: 研发费用归集表  ---取数的时候,不同项目类型与收益统计规则匹配的时候取以下项目
 */
public class DevJjkcFetchPlugin extends AbstractCodeGetValueBasePlugin {
    /**
     * For these item types the item number depends on hasRules: the plain item number is used when
     * rules exist, and the sum item type otherwise.
     */
    private static final List<String> LEVEL_2 = Arrays.asList(
            "ryrgfy","zjtrfy","zjfy","wxzctxfy","xcpsjfy","qtxgfy");

    /**
     *@description 根据入参来判断规则是否与收益统计匹配
     */
    @Override
    public String query(Map<String, Object> param) {
        // Param0 is the item type and param1 is the fallback sum as a string. orgid must be a
        // numeric string.
        String itemType = (String) param.get("codePluginParam0");
        String sumAmount = (String) param.get("codePluginParam1");
        Long orgid = Long.valueOf((String) param.get("orgid"));

        Map<String, List<DynamicObject>> hasRulesMap = hasRulesMap(orgid);
        // groupingBy creates a key only when at least one entry carries that project type, so a
        // non-null lookup is enough to show a matching rule exists.
        boolean hasRules = hasRulesMap.get(itemType) != null;

        BigDecimal amount = new BigDecimal(0);
        if (hasRules) {
           // getAmount is only ever called with hasRules true, so a LEVEL_2 type resolves to
           // getItemNumber here.
           amount = getAmount(param, itemType, hasRules);
            return amount.toString();
        }

        return sumAmount;
    }

    /***
     *@description 获取共享及本组织规则的分录，按项目类型分组
     */
    private Map<String, List<DynamicObject>> hasRulesMap(Long orgid) {
        // The lookup returns rules keyed by rule type, and only the SSYH list is taken from it.
        List<DynamicObject>ssyhRuleList = RuleService.getSharingAndOrgRules(orgid, RuleTypeEnum.SSYH, null).get(RuleTypeEnum.SSYH);

        // Entries of all rules are flattened before grouping, so a project type found in several
        // rules collects the entries of all of them.
        Map<String, List<DynamicObject>> collect = ssyhRuleList.stream().flatMap(s -> s.getDynamicObjectCollection("entryentity").stream())
                .collect(Collectors.groupingBy(s -> s.getString("projecttype")));

        return collect;
    }

    private BigDecimal getAmount(Map<String, Object> customParams, String entrytype, boolean hasRules) {
        RuleAmountFieldEnum en = RuleAmountFieldEnum.byEntryAndAmountField("tccit_develop_jjkc",entrytype);
        String itemnumber = null;
        // When no enum matches, itemnumber stays null and getCellAmount adds no item-number
        // filter, which sums every row of the entry type.
        if (en != null) {
            if (LEVEL_2.contains(entrytype)){
                itemnumber= hasRules ? en.getItemNumber() : en.getSumItemType();
            }else {
                itemnumber = en.getItemNumber();
            }
        }
        return getCellAmount(customParams,null,entrytype,null,itemnumber,null,"tccit_dev_jjkc_detail");
    }

    /**
     *@description 按组织、所属期、条目类型及项目编号汇总明细金额与调整金额
     */
    protected BigDecimal getCellAmount(Map<String, Object> customParams,
                                       String columnType, String entrytype, String rowType, String itemnumber,
                                       Long ruleId, String detailEntity) {
        // Expects orgid, skssqq and skssqz as strings in customParams. The period is matched
        // exactly, not as a range.
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String)orgid));
        Date skssqq = DateUtils.stringToDate2((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate2((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        QFilter entrytypeFilter = new QFilter("entrytype", "=", entrytype);
        List<QFilter> filters = Lists.newArrayList(orgFilter, startFilter, endFilter, entrytypeFilter);
        // A rule filter is added only for a non-null ruleId, and getAmount always passes null.
        Optional.ofNullable(ruleId).ifPresent(r -> filters.add(new QFilter("ruleid", "=", r)));
        // Matches the exact item number or the same number with a trailing underscore, for example
        // "A01" and "A01_".
        Optional.ofNullable(itemnumber).ifPresent(r -> filters.add(
                new QFilter("itemnumber", "=",itemnumber).
                        or(new QFilter("itemnumber","=",itemnumber+"_"))));
        DynamicObjectCollection deductTzDetails = QueryServiceHelper.query(detailEntity, "amount,fetchamount",
                filters.toArray(new QFilter[0]));
        BigDecimal amount = deductTzDetails.stream().map(s -> s.getBigDecimal("amount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // The same filter array is applied to tccit_adjust_detail, so adjustments are selected by
        // identical org, period, entry type and item number.
        DynamicObjectCollection adjustDetails = QueryServiceHelper.query("tccit_adjust_detail", "ruleid,entrytype,adjustamount,totalamount",filters.toArray(new QFilter[0]));

        BigDecimal adjustamount = adjustDetails.stream().map(s -> s.getBigDecimal("adjustamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        // For example, a detail total of 120.345 plus adjustments of 10 gives 130.345, which
        // HALF_UP rounding turns into 130.35.
        return amount.add(adjustamount).setScale(2,BigDecimal.ROUND_HALF_UP);
    }
}
