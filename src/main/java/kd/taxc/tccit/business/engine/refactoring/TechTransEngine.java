/*
 * Technology-transfer income engine: builds per-tax-org, per-rule summary rows holding this
 * period's income and the running total. doSetDraftData loops over the "orglist" organisations and
 * their INCOME rules, skipping any rule whose item is outside the tech item ids. For each
 * remaining rule it sums the rule's accounting rows plus matching adjustments, then adds the
 * previous period's total found by getLastTaxMap. doHandleRelateData then turns the rows into type
 * "4" middle-result records for the nontax summary entity, numbered after the existing type "3"
 * records. putOtherFiltersDelDraftTables marks the same type "4" records for deletion.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.draft.NontaxService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.constant.DiscountTypeConstant;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * 技术转让所得表单引擎(中间结果)
 */
@Order(0)
public class TechTransEngine extends AbstractSeasonalDraftEngine {

    /**
     * Type code that tags this engine's records in the nontax summary table, for both deletion and
     * the middle result.
     */
    private static final String RULE_TYPE = "4";

    public TechTransEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public void putOtherFiltersDelDraftTables(Map delMap, EngineModel model) {
        // Deletion is limited to the org and period filters plus type "4", so records of other
        // types in the same table are left alone.
        List<QFilter> qFilters = Lists.newArrayList(this.getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", QCP.equals, RULE_TYPE));
        delMap.put(getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber(), qFilters.toArray(new QFilter[0]));
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        model.addCustom("ruleTypeEnum", RuleTypeEnum.INCOME);
        return super.getRules(model);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_TECHTRANS_ACCDETAIL;
    }

    @Override
    public String getSummaryEntityType(EngineModel model) {
        return getDraftTypeObjectVo(model.getCustom()).getYjTechtrans().getNumber();
    }

    @Override
    public void doHandleRelateData(EngineModel model, List summaryList) {
        String entity = getDraftTypeObjectVo(model.getCustom()).getNontaxSummaryM().getNumber();
        // Builds middle-result records from the "incredtotal" field of each summary row and stores
        // them in the shared context under this engine's relate key. The starting sequence is
        // passed in so these records follow the type "3" ones.
        List relateList = NontaxService.getHandleSummaryMiddleResult(summaryList, RULE_TYPE, "incredtotal", 2, this.doGetBeginSeq(model, entity),entity);
        this.getDraftEngineContext().getSummaryDataMap().put(this.getRelateDataMapKey(), relateList);
    }

    /**
     * Counts the type "3" records already stored for this org and period, then adds one. With two
     * such records, numbering starts at 3; with none, it starts at 1.
     */
    private int doGetBeginSeq(EngineModel model, String entity) {
        List<QFilter> qFilters = Lists.newArrayList(this.getOrgAndDateFilters(model));
        qFilters.add(new QFilter("type", QCP.equals, "3"));
        return BusinessDataServiceHelper.load(entity, "id", qFilters.toArray(new QFilter[0])).length + 1;
    }



    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Long orgId = Long.parseLong(model.getOrgId());
        // Every tax org in "orglist" gets its own rows, while the org field on each row is always
        // the model's own org.
        List<Long> orglist = (List<Long>)model.getCustom().get("orglist");
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        // Previous totals, keyed as "taxOrgId#ruleId", are loaded once before the loops.
        Map<String, BigDecimal> lastTaxMap = this.getLastTaxMap(model, getSummaryEntityType(model));
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Only adjustments for the "incredpresent" operation of the model's org are loaded; each
        // rule and tax org then picks its own below.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(orgId), startDate, endDate, Collections.singletonList("incredpresent"))
                ,draftTypeVoObject);
        //根据类型遍历生成草稿数据
        for (Long taxOrgId : orglist) {
            // Set before getRules so rule lookup and source data apply to the current tax org.
            model.addCustom("currentOrg", taxOrgId);
            List<DynamicObject> rules = this.getRules(model);
            for (DynamicObject rule : rules) {
                //跳过不使用的规则
                if (this.isUnuseRule(rule)) {
                    continue;
                }
                //生成流水号
                String serialNo = UUID.randomUUID().toString();
                // Each rule gets a fresh random serial number, written to both the model and the
                // summary row.
                model.addCustom("serialNo", serialNo);

                List<DynamicObject> accountingList = this.getRuleSourceData(model,rule);

                summaryAccountingList.addAll(accountingList);

                BigDecimal adjustAmount = BigDecimal.ZERO;
                // An adjustment counts only when both its rule id and its tax org match the
                // current pair. The tax org check compares values after unboxing.
                DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("ruleid").equals(rule.getString("id")))
                        .filter(s -> s.getLong("taxorg") == taxOrgId)
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
                if (!CollectionUtils.isEmpty(collect)){
                    adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);

                }
                // This period's amount is the accounting sum plus adjustments; accounting of 300
                // plus an adjustment of 20 gives 320.
                BigDecimal incredPresent = sumAccountingAmount(accountingList).add(adjustAmount);


                DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
                summary.set("serialno", serialNo);
                summary.set("org", orgId);
                summary.set("taxorg", taxOrgId);
                summary.set("rule", rule);
                summary.set("skssqq", startDate);
                summary.set("skssqz", endDate);
                //填充所得项目
                DynamicObject itemChoiceName = rule.getDynamicObject("itemchoicename");
                summary.set("itemtype", itemChoiceName);
                //填充优惠类型
                summary.set("discounttype", itemChoiceName.getString("projtype"));
                //设置服务本期发生额
                summary.set("incredpresent", incredPresent);
                //设置服务累计金额
                BigDecimal lastIncredtotal = lastTaxMap.get(taxOrgId + "#" + rule.getLong("id"));
                BigDecimal incredTotal = BigDecimalUtil.addObject(incredPresent, lastIncredtotal);
                summary.set("incredtotal", incredTotal);

                summaryList.add(summary);
            }
        }

    }


    /**
     * Keeps only rules whose chosen item id appears in DiscountTypeConstant.techIds; every other
     * rule is skipped.
     */
    private boolean isUnuseRule(DynamicObject rule) {
        return !DiscountTypeConstant.techIds.contains(rule.getDynamicObject("itemchoicename").getLong("id"));
    }

    /**
     * A quarterly period looks back three months and any other period looks back one.
     * Date.getMonth is zero-based, so the quarterly check passes from April on and the monthly
     * check passes from February on. An earlier period returns an empty map, which makes each
     * total equal to the current amount alone.
     */
    Map<String, BigDecimal> getLastTaxMap(EngineModel model,String entityName) {
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(model.getOrgId()));
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, BigDecimal> lastTaxMap = new HashMap<>();
        String taxLimit = DateUtils.getTaxLimit(startDate, endDate);
        if ("season".equals(taxLimit)) {
            if(startDate.getMonth()>=3){
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 3,entityName);
            }

        } else {
            if(startDate.getMonth()>=1){
                lastTaxMap = getLastPeriodBigDecimalMap(startDate, endDate, q1, 1,entityName);
            }
        }
        return lastTaxMap;
    }

    private Map<String, BigDecimal> getLastPeriodBigDecimalMap( Date startDate, Date endDate, QFilter orgFilter, int monthcount,String entityName) {
        Date date = DateUtils.addMonth(startDate, -monthcount);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, date);
        Date d2 = DateUtils.addMonth(endDate, -monthcount);
        // The shifted end is truncated to the last day of its month so it matches stored period
        // ends exactly.
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, DateUtils.trunc(DateUtils.getLastDateOfMonth(d2)));
        DynamicObjectCollection lastCols = QueryServiceHelper.query(entityName,
                "taxorg,rule,incredtotal", new QFilter[]{skssqqFilter, skssqzFilter, orgFilter});
        // Collectors.toMap throws if two stored rows share a tax org and rule, or if an
        // incredtotal value is null.
        Map<String, BigDecimal> lastTaxMap = lastCols.stream().collect(Collectors.toMap(e -> e.getLong("taxorg") + "#" + e.getLong("rule"),
                f -> f.getBigDecimal("incredtotal")));
        return lastTaxMap;
    }

}
