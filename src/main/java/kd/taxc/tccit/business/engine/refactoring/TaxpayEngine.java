/*
 * Profit-type seasonal draft engine: for each income, cost and profit cell it builds one summary
 * row for the period. Each row combines accounting rows pulled through the cell's rules, manual
 * adjustment amounts, and the previous period's stored summary. doSetDraftData drives the work. It
 * writes the current cell type into the model's custom map before anything else for that cell,
 * because getRules filters on that key. The previous period is one or three months back, chosen by
 * DeadlineService. Built rows go into the caller's summary list, and their source accounting rows
 * go into the accounting list.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.draft.DeadlineService;
import kd.taxc.tccit.business.draft.TaxPayService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

import org.apache.commons.collections.CollectionUtils;

/**
 * 利润类引擎
 */
@Order(0)
public class TaxpayEngine extends AbstractSeasonalDraftEngine {

    /**
     * Cell types used when levytype is anything other than "hdzs", including the default "czzs".
     */
    private static final List<String> CELL_TYPES = Arrays.asList("income", "jcost", "profit");
    /**
     * Cell types used when levytype is "hdzs" (matched case-insensitively); this list has no
     * profit cell.
     */
    private static final List<String> CELL_HDZSTYPES = Arrays.asList("grossincome", "totalcost");

    /**
     * Maps each cell type to the rule item number it draws from. The two levy styles share codes:
     * income and grossincome both map to "011", and jcost and totalcost both map to "012".
     */
    private static final Map<String, String> CELL_TYPES_MAP = new LinkedHashMap<>();

    static {
        CELL_TYPES_MAP.put("income", "011");
        CELL_TYPES_MAP.put("jcost", "012");
        CELL_TYPES_MAP.put("profit", "013");
        CELL_TYPES_MAP.put("grossincome", "011");
        CELL_TYPES_MAP.put("totalcost", "012");
    }

    public TaxpayEngine(DraftEngineContext context) {
        super(context);
    }

    @Override
    public QFilter[] getOrgAndDateFilters(EngineModel model) {
        return this.getOrgAndDateEqualsFilters(model);
    }

    @Override
    public List<DynamicObject> getRules(EngineModel model) {
        // Precondition: "cellType" must already be in the custom map. A missing or unknown cell
        // type makes the map lookup below return null, and the equals call on that null throws.
        String cellType = (String)model.getCustom().get("cellType");
        model.addCustom("ruleTypeEnum", RuleTypeEnum.PROFITS);
        List<DynamicObject> ruleList =  super.getRules(model);
        // Keeps only rules whose item number matches the cell's code. For cellType "jcost", only
        // rules whose item number is "012" survive.
        return ruleList.stream().filter(s->CELL_TYPES_MAP.get(cellType).equals(s.getDynamicObject("item").getString("number"))).collect(Collectors.toCollection(DynamicObjectCollection::new));
    }

    @Override
    public String getAccountEntityType(EngineModel model){
        return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getDetail();
    }

    @Override
    public RuleEnginEntityTypeEnum getRuleEngineEntityTypeEnum() {
        return RuleEnginEntityTypeEnum.TCCIT_YJ_PROFITS_ACCDET;
    }

    @Override
    public String getSummaryEntityType(EngineModel model){
        return getDraftTypeObjectVo(model.getCustom()).getYjProfits().getNumber();
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        String orgId = model.getOrgId();
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        int month = DateUtils.getMonthOfDate(startDate);
        DynamicObject policy = (DynamicObject) model.getCustom().get("policy");
        String draftPurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");
        // The returned flag picks the look-back distance: true steps back three months, false
        // steps back one.
        Boolean isAjflag = DeadlineService.getDeadline(orgId,draftPurpose);
        Map<String, List<DynamicObject>> lastPeriodSummaryMap = this.getLastPeriodSummaryMap(orgId, startDate, endDate, isAjflag,getSummaryEntityType(model));
        String levytype = (String) model.getCustom().getOrDefault("levytype", "czzs");
        // The levy style decides which cells get a row. Under "hdzs" two rows are produced;
        // otherwise three are.
        List<String> typeList = "hdzs".equalsIgnoreCase(levytype) ? CELL_HDZSTYPES : CELL_TYPES;
        DraftTypeObjectVo draftTypeVoObject = getDraftTypeObjectVo(model.getCustom());
        // Adjustments for both the "profits" and "profits-bqlje" operations are loaded once,
        // before the loop, and then filtered per cell inside getAmount.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate(model, new AdjustAmountDto(Collections.singletonList(Long.parseLong(orgId)), startDate, endDate, Lists.newArrayList("profits", "profits-bqlje")),draftTypeVoObject);
        for (String cellType : typeList) {
            DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            summary.set("org", orgId);
            summary.set("type", cellType);
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            // Updated on every pass so that getRules sees this pass's cell type; the value left
            // behind afterwards is the last cell in typeList.
            model.addCustom("cellType", cellType);
            // Fills sqfse and sqlje on the new row from last period's rows of the same type. It
            // returns sqlje so the cumulative amount can build on it.
            BigDecimal sqlje = this.doSetSqData(month, lastPeriodSummaryMap, cellType, summary);
            List<DynamicObject> account = this.getRuleSourceData(model);
            String type = CELL_TYPES_MAP.get(cellType);
            BigDecimal amount = this.getAmount(adjustAmounts, type, account);
            summary.set("bqfse", amount);
            // The cumulative amount (bqlje) is computed by TaxPayService from the policy, the item
            // code, this period's amount, the prior cumulative amount and the draft purpose.
            BigDecimal bqlje = TaxPayService.getBqlje(policy, type, amount, sqlje, draftPurpose);
            summary.set("bqlje", bqlje);
            LOGGER.info("会计利润2024，cellType：{}，bqfse： {}，bqlje： {}。", cellType, amount, bqlje);
            summaryList.add(summary);
            summaryAccountingList.addAll(account);

        }

    }

    /**
     * Period amount is the sum of the rule-sourced accounting rows plus the adjustment amounts for
     * this item code. Adjustments match when itemnumber equals the code or the code with a
     * trailing underscore, so for "011" both "011" and "011_" count. Example: accounting rows of
     * 100 and 50 plus adjustments of -20 give 130.
     */
    private BigDecimal getAmount(DynamicObject[] adjustAmounts, String type,List<DynamicObject> account) {
        DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(s -> s.getString("itemnumber").equals(type)||s.getString("itemnumber").equals(type+"_"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal amount = sumAccountingAmount(account).add(adjustAmount);
        return amount;
    }

    /**
     * Sums every previous-period row of this cell type. Several matching rows are added together,
     * and no rows leave both prior values at zero.
     */
    private BigDecimal doSetSqData(int month, Map<String, List<DynamicObject>> lastPeriodSummaryMap, String cellType, DynamicObject summary) {
        BigDecimal sqfse = BigDecimal.ZERO;
        BigDecimal sqlje = BigDecimal.ZERO;
        List<DynamicObject> dynamicObjects = lastPeriodSummaryMap.get(cellType);
        if(CollectionUtils.isNotEmpty(dynamicObjects)){
            sqfse = dynamicObjects.stream().map(s -> s.getBigDecimal("bqfse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            sqlje = dynamicObjects.stream().map(s -> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // When the period starts in month 1 as reported by getMonthOfDate, the prior
            // cumulative value is not carried forward, while sqfse is still filled.
            sqlje= month==1?BigDecimal.ZERO:sqlje;
        }
        summary.set("sqfse", sqfse);
        summary.set("sqlje", sqlje);
        return sqlje;
    }

    private Map<String, List<DynamicObject>> getLastPeriodSummaryMap(String orgId, Date startDate, Date endDate, Boolean isAjsb,String entityName) {
        QFilter q1 = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // The look-back shifts both ends of the period. With the three-month flag, a period
        // starting in month 4 is matched to a stored period starting in month 1.
        Date date = DateUtils.addMonth(startDate, isAjsb ? -3 : -1);
        QFilter skssqq = new QFilter("skssqq", QCP.equals, date);
        Date date1 = DateUtils.addMonth(endDate, isAjsb ? -3 : -1);
        // The shifted end is snapped to its month's last day, because stored period ends are
        // month-ends and the filter is an exact match.
        String lastDateOfMonthStr = DateUtils.getLastDateOfMonthStr(date1, "yyyy-MM-dd");
        QFilter skssqz = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(lastDateOfMonthStr));
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, "type,skssqq,skssqz,bqfse,bqlje",
                new QFilter[]{q1, skssqq, skssqz});
        // Groups last period's rows by type so doSetSqData can look them up per cell; when no rows
        // match, the map is empty.
        return query.stream().collect(Collectors.groupingBy(e -> e.getString("type")));
    }

    @Override
    boolean isBranch(String declareType) {
        // Only declare types "100", "311" and "312" count as branch; "210", "220", "230" and every
        // other value, including null, give false.
        Boolean result = Boolean.FALSE;
        if ("100".equals(declareType) || "311".equals(declareType) || "312".equals(declareType)) {
            result = Boolean.TRUE;
        } else if ("210".equals(declareType) || "220".equals(declareType) || "230".equals(declareType)) {
            result = Boolean.FALSE;
        }
        return result;
    }
}
