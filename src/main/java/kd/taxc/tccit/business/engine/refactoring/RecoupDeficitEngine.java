/*
 * Builds the ten rows of the quarterly working paper for recouping prior-year deficits, for one
 * organization and one tax period. calDraftData creates one summary entity object per item key,
 * and getEachItemAmount fills the amounts. Rows 1 to 6 are sums taken from other draft engines'
 * summaries through getSummaryDataByEngineKey, each with a fallback query against the stored
 * summary entity. Row 7 is 1+2-3-4-5-6. Row 8 is the loss still deductible, taken from last year's
 * declared annual return or the previous month's draft, plus a manual adjustment; rows 9 and 10
 * split row 7 against it. The finished list is also handed to doSetDraftEngineContextOfSummary so
 * later engines can read it.
 */
package kd.taxc.tccit.business.engine.refactoring;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.utils.LocalDateUtils;

import org.apache.commons.collections.CollectionUtils;

/**
 * @Description 弥补以前年度亏损底稿
 */
@Order(2)
public class RecoupDeficitEngine  extends AbstractSeasonalDraftEngine {

    public static final Log logger = LogFactory.getLog(RecoupDeficitEngine.class);

    /**
     * Fixed row keys, where index i holds row i+1; getEachItemAmount addresses rows by position
     * (ITEMS.get(7) is item8), so the order must not change.
     */
    private static final List<String> ITEMS = Arrays.asList("item1","item2","item3","item4","item5",
        "item6","item7","item8","item9","item10");

    /**
     * Suffix appended to an item key to build amountResourceMap keys, so row 8's source is stored
     * under "item8amountresource".
     */
    private  String AMOUNTRESOURCE = "amountresource";

    public RecoupDeficitEngine(DraftEngineContext draftEngineContext){super(draftEngineContext);}


    @Override
    public List<DynamicObject> calDraftData(EngineModel model){
        List<DynamicObject> list = new ArrayList<>(ITEMS.size());
        doSetDraftData(model,list);
        //缓存数据供后续使用
        doSetDraftEngineContextOfSummary(list);
        return list;
    }

    @Override
    public String getAccountEntityType(EngineModel model){
        // Returns null, so this draft supplies no account entity type.
        return null;
    }

    @Override
    public String getSummaryEntityType(EngineModel model){
        Map<String, Object> paramMap = model.getCustom() ;
        // The entity number comes from the draft type configuration read from the model's custom
        // parameter map; getLastPeriodData queries the same entity for earlier rows.
        return getDraftTypeObjectVo(paramMap).getRecoupDeficit().getNumber();
    }


    private void doSetDraftData(EngineModel model,List<DynamicObject> list){

        // The org id must be a numeric string, or parseLong throws NumberFormatException before
        // anything is built.
        Long orgId = Long.parseLong(model.getOrgId());
        Date beginDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, Object> paramMap = model.getCustom();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(paramMap);
        // Requests manual adjustments for this single org and period, limited to the one key
        // "recoup_deficit_amount"; only the first returned record is later added to row 8.
        AdjustAmountDto adjustAmountDto = new AdjustAmountDto(Collections.singletonList(orgId),beginDate, endDate,
                Collections.singletonList("recoup_deficit_amount"));
        DynamicObject[] adjustOperateLogObjects = AdjustAmountService.getAdjustAmountByOperate(
                model, adjustAmountDto,draftTypeObjectVo);
        // Filled by getAmount8 with row 8's source ("lastdraft" or "lastdeclare"); it stays empty
        // when row 8 has no recorded source.
        Map<String,String> amountResourceMap = new HashMap<>();

        Map<String, BigDecimal> amountMap = getEachItemAmount(model,amountResourceMap,adjustOperateLogObjects);
        for (String item : ITEMS){
            // Each row is a new object of the summary entity type, resolved again on every pass of
            // the loop.
            DynamicObject dynamicObject = new DynamicObject(EntityMetadataCache.getDataEntityType(getSummaryEntityType(model)));
            dynamicObject.set("org",model.getOrgId());
            dynamicObject.set("item",item);
            dynamicObject.set("skssqq",DateUtils.stringToDate(model.getStartDate()));
            dynamicObject.set("skssqz",DateUtils.stringToDate(model.getEndDate()));
            dynamicObject.set("amount",amountMap.get(item));
            // Only row 8 carries an amountresource value; when getAmount8 recorded no source, the
            // map lookup yields null and null is stored.
            if("item8".equals(item)){
                String amountresource = amountResourceMap.get(item+AMOUNTRESOURCE);
                dynamicObject.set("amountresource",amountresource);
            }
            list.add(dynamicObject);
        }

    }

    /**
     * Computes all ten row amounts in order, since rows 7, 9 and 10 are derived from earlier ones;
     * as a side effect getAmount8 may write row 8's source into amountResourceMap.
     */
    public Map<String,BigDecimal> getEachItemAmount(EngineModel model,Map<String,String> amountResourceMap,DynamicObject[] adjustOperateLogObjects){
        //1.初始化数据
        String orgId = model.getOrgId();
        Date beginDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Map<String, Object> paramMap = model.getCustom();
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(paramMap);

        // Boolean.valueOf gives false for null or any text other than "true" ignoring case, so a
        // missing flag hides that part; the cast expects string values in the map.
        Boolean shownontax = Boolean.valueOf((String) paramMap.get("shownontax"));
        Boolean showtreduced = Boolean.valueOf((String) paramMap.get("showtreduced"));
        String declaretype = (String) paramMap.get("declaretype");
        // Fixed-asset depreciation (row 5) is left out only for declare types "311" and "312".
        boolean showassert = !"311".equals(declaretype) &&
                        !"312".equals(declaretype);
        Boolean showincred = Boolean.valueOf(  (String)paramMap.get("showincred"));
        // These three filters select summary records whose org, period start and period end match
        // exactly, and are shared by every row's fallback query.
        QFilter qFilter1 = new QFilter("org","=",Long.parseLong(orgId));
        QFilter qFilter2 = new QFilter("skssqq","=",beginDate);
        QFilter qFilter3 = new QFilter("skssqz","=",endDate);


        Map<String,BigDecimal> result = new HashMap<>(ITEMS.size());
        //1
        BigDecimal amount1 = getAmount1(qFilter1, qFilter2, qFilter3,draftTypeObjectVo);
        String item1 = ITEMS.get(0);
        logger.info("弥补以前年度亏损底稿---行：{}，利润总额：{}", item1, amount1);
        result.put(item1, amount1);
        //2
        BigDecimal amount2 = getAmount2(qFilter1, qFilter2, qFilter3,draftTypeObjectVo);
        result.put( ITEMS.get(1),amount2);
        //3
        BigDecimal amount3 = getAmount3(qFilter1, qFilter2, qFilter3,draftTypeObjectVo);
        // Row 3 is floored at zero, so a negative total never increases row 7.
        amount3 = amount3.compareTo(BigDecimal.ZERO) < 0? BigDecimal.ZERO : amount3;
        result.put(ITEMS.get(2),amount3);
        //4
        BigDecimal amount4 = getAmount4(qFilter1, qFilter2, qFilter3, beginDate,shownontax, showtreduced,draftTypeObjectVo);
        result.put(ITEMS.get(3),amount4);
        //5
        BigDecimal amount5 = getAmount5(qFilter1, qFilter2, qFilter3, showassert,draftTypeObjectVo);
        result.put(ITEMS.get(4),amount5);
        //6
        BigDecimal amount6 = getAmount6(qFilter1, qFilter2, qFilter3,showincred,draftTypeObjectVo);
        result.put(ITEMS.get(5),amount6);
        //7
        BigDecimal amount7 = amount1.add(amount2).subtract(amount3).subtract(amount4).subtract(amount5).subtract(amount6);
        result.put(ITEMS.get(6),amount7);
        //8
        BigDecimal bigDecimal = BigDecimal.ZERO;
        // Only the first adjustment record counts; with none, nothing is added to row 8.
        if(adjustOperateLogObjects != null && adjustOperateLogObjects.length>0) {
            bigDecimal = adjustOperateLogObjects[0].getBigDecimal("adjustamount");
        }
        BigDecimal amount8 = getAmount8(qFilter1,beginDate,endDate,amountResourceMap,draftTypeObjectVo).add(bigDecimal);
        result.put(ITEMS.get(7),amount8);
        // Row 9 is the loss actually recouped: with row 7 = 700 and row 8 = 900 it is 700 and row
        // 10 is 0; with row 7 = -100 it is 0 and row 10 stays -100.
        BigDecimal amount9 = amount7.doubleValue() <= 0 ? BigDecimal.ZERO : amount7.min(amount8);
        result.put(ITEMS.get(8),amount9);
        BigDecimal amount10 = amount7.subtract(amount9);
        result.put(ITEMS.get(9),amount10);
        return result;
    }

    /**
     * Finds the deductible prior-year loss by shifting the period back one calendar year and
     * widening it to that whole year, so a period inside year Y searches January 1 to December 31
     * of Y-1.
     */
    private BigDecimal getAmount8(QFilter qFilter1, Date beginDate, Date endDate,Map<String,String> amountResourceMap,DraftTypeObjectVo draftTypeObjectVo) {
        //8
        LocalDateTime monthFirstLocalDateTime = LocalDateUtils.date2LocalDateTime(beginDate);
        LocalDateTime firstDayOfLastYear = monthFirstLocalDateTime.minusYears(1).with(TemporalAdjusters.firstDayOfYear());
        LocalDateTime monthLastLocalDateTime = LocalDateUtils.date2LocalDateTime(endDate);
        LocalDateTime endDayOfLastYear = monthLastLocalDateTime.minusYears(1).with(TemporalAdjusters.lastDayOfYear());

        QFilter startFilter = new QFilter("skssqq", "=", firstDayOfLastYear);
        QFilter endFilter = new QFilter("skssqz", "=", endDayOfLastYear);
        QFilter typeFilter = new QFilter("type", "=", "qysdsnb");
        QFilter declarestatusFilter = new QFilter("declarestatus", "=", "declared");
        // Looks for a declared annual return (type "qysdsnb") of this org covering exactly that
        // previous year.
        DynamicObject declare = QueryServiceHelper.queryOne("tccit_quarterly_report", "id,billno,declarestatus",
                new QFilter[]{qFilter1, startFilter, endFilter,typeFilter,declarestatusFilter});
        // Without such a return, the value of row 8 is carried over from the previous month's
        // draft, or is zero if none exists.
        if(declare == null) {
            DynamicObject lastPeriodData = getLastPeriodData(qFilter1,beginDate,draftTypeObjectVo);
            if(lastPeriodData == null){
                return BigDecimal.ZERO;
            }else{
                String item8 = ITEMS.get(7);
                amountResourceMap.put(item8 + AMOUNTRESOURCE, "lastdraft");
                return lastPeriodData.getBigDecimal("amount");
            }
        }
        String declareId = declare.getString("id");
        QFilter billnofilter = new QFilter("sbbid", "=", declareId);
        // Reads line "12" of form a106000 belonging to the found return; a missing line or a kjz
        // of zero or less gives 0.
        QFilter orderfilter = new QFilter("ewblxh", "=", "12");
        DynamicObject result = QueryServiceHelper.queryOne("tccit_qysds_a106000","kjz",
                new QFilter[]{billnofilter,orderfilter});
        BigDecimal amount8 = result == null ? BigDecimal.ZERO : (result.getBigDecimal("kjz").doubleValue() <= 0 ? BigDecimal.ZERO : result.getBigDecimal("kjz"));

        // The source is recorded only for a positive amount, so a declared return with zero leaves
        // row 8 with no source.
        if(amount8.compareTo(BigDecimal.ZERO) > 0){
            String item8 = ITEMS.get(7);
            amountResourceMap.put(item8 + AMOUNTRESOURCE, "lastdeclare");
        }
        return amount8;
    }


    /**
     * Returns the previous month's row 8 record, found by org, period end equal to the last day of
     * the month before beginDate, and item "item8". When that month lies in the prior year (a
     * January start), it returns null so carry-over never crosses a year boundary. Example: a
     * March start queries the record ending on the last day of February of the same year.
     */
    private DynamicObject getLastPeriodData(QFilter qFilter1, Date beginDate,DraftTypeObjectVo draftTypeObjectVo) {
        int yearOfDate = DateUtils.getYearOfDate(beginDate);
        Date lastDateOfMonth = DateUtils.getLastDateOfMonth1(DateUtils.addMonth(beginDate, -1));
        int lastyearOfDate = DateUtils.getYearOfDate(lastDateOfMonth);
        if(yearOfDate!=lastyearOfDate){
            return null;
        }
        QFilter qFilter3 = new QFilter("skssqz","=",lastDateOfMonth);
        QFilter qFilter4 = new QFilter("item","=","item8");
        DynamicObject result = QueryServiceHelper.queryOne(draftTypeObjectVo.getRecoupDeficit().getNumber(),"amount",new QFilter[]{qFilter1,qFilter3,qFilter4});
        return result;
    }

    /**
     * Sums positive incredtotal values when showincred is set, then adds the technology-transfer
     * relief totals for the two named rules. That second sum is floored at zero as a whole, not
     * per record.
     */
    private BigDecimal getAmount6(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3, Boolean showincred,DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal bigDecimal1 = BigDecimal.ZERO;
        if(showincred) {
            // The key is the source engine's simple class name plus "_summary"; the lambda is the
            // fallback query against the stored summary entity.
            List<DynamicObject> incredSummaryList = getSummaryDataByEngineKey(new StringBuilder(IncredEngine.class.getSimpleName()).append("_summary").toString()
                    ,() -> QueryServiceHelper.query(draftTypeObjectVo.getYjIncred().getNumber(),"incredtotal", new QFilter[]{qFilter1, qFilter2, qFilter3}));
            bigDecimal1 = CollectionUtils.isEmpty(incredSummaryList) ? BigDecimal.ZERO : incredSummaryList.stream()
                    .filter(v-> v.getBigDecimal("incredtotal").compareTo(BigDecimal.ZERO) > 0)
                    .map(v-> v.getBigDecimal("incredtotal"))
                    .reduce(BigDecimal.ZERO,BigDecimal::add);
        }
        String ruleName1 = ResManager.loadKDString("符合条件的一般技术转让项目所得减免累计数", "RecoupDeficitEngine_0", "taxc-tccit");
        String ruleName2 = ResManager.loadKDString("符合条件的中关村国家自主创新示范区特定区域技术转让项目所得减免累计数", "RecoupDeficitEngine_1", "taxc-tccit");
        // Only relief records whose rule name is one of the two loaded strings are counted.
        QFilter ruleFilter = new QFilter("rulename","in",Arrays.asList(ruleName1,ruleName2));
        List<DynamicObject> nontaxtotalCollect = getSummaryDataByEngineKey(new StringBuilder(TechTransEngine.class.getSimpleName()).append("_summary_relate").toString()
                , () -> QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(), "nontaxtotal", new QFilter[]{qFilter1, qFilter2, qFilter3,ruleFilter}));
        BigDecimal bigDecimal2 = CollectionUtils.isEmpty(nontaxtotalCollect) ? BigDecimal.ZERO : nontaxtotalCollect.stream().map(v-> v.getBigDecimal("nontaxtotal")).reduce(BigDecimal.ZERO,BigDecimal::add);
        if(bigDecimal2.compareTo(BigDecimal.ZERO) < 0){
            bigDecimal2 = BigDecimal.ZERO;
        }
        return bigDecimal1.add(bigDecimal2);
    }


    /**
     * Returns zero when showassert is false; otherwise it sums xsjszjyhjsdzjje minus zzzjje per
     * record, and a negative difference lowers the total.
     */
    private BigDecimal getAmount5(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3, boolean showassert,DraftTypeObjectVo draftTypeObjectVo) {
        if(!showassert){
            return BigDecimal.ZERO;
        }
        List<DynamicObject> assertSummaryList = getSummaryDataByEngineKey(new StringBuilder(AssertAcceDepreEngine.class.getSimpleName()).append("_summary").toString()
                ,() -> QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(),"xsjszjyhjsdzjje,zzzjje", new QFilter[]{qFilter1, qFilter2, qFilter3}));
        return  CollectionUtils.isEmpty(assertSummaryList) ? BigDecimal.ZERO : assertSummaryList.stream()
                .map(v-> v.getBigDecimal("xsjszjyhjsdzjje").subtract(v.getBigDecimal("zzzjje")))
                .reduce(BigDecimal.ZERO,BigDecimal::add);
    }

    /**
     * Row 4 adds three parts, each counting only positive record totals: tax-exempt income if
     * shownontax, reduced income if showtreduced, and the additional deduction, which is always
     * included.
     */
    private BigDecimal getAmount4(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3, Date beginDate,Boolean shownontax, Boolean showtreduced,DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal nontaxAmount = BigDecimal.ZERO;
        if(shownontax) {
            List<DynamicObject> nontaxSummaryList = getSummaryDataByEngineKey(new StringBuilder(NontaxEngine.class.getSimpleName()).append("_summary").toString()
                    ,() -> QueryServiceHelper.query(draftTypeObjectVo.getYjNontax().getNumber(),"nontaxtotal", new QFilter[]{qFilter1, qFilter2, qFilter3}));
            nontaxAmount = nontaxSummaryList.stream().filter(v -> v.getBigDecimal("nontaxtotal")
                    .compareTo(BigDecimal.ZERO) > 0)
                    .map(s -> s.getBigDecimal("nontaxtotal"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        BigDecimal treducedAmount = BigDecimal.ZERO;
        if(showtreduced) {
            List<DynamicObject> treducedSummaryList = getSummaryDataByEngineKey(new StringBuilder(TreducedEngine.class.getSimpleName()).append("_summary").toString()
                    ,() -> QueryServiceHelper.query(draftTypeObjectVo.getYjTreduced().getNumber(), "treducedtotal", new QFilter[]{qFilter1, qFilter2, qFilter3}));
            treducedAmount = treducedSummaryList.stream()
                    .filter(v -> v.getBigDecimal("treducedtotal").compareTo(BigDecimal.ZERO) > 0)
                    .map(s -> s.getBigDecimal("treducedtotal"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(new StringBuilder(AddDeductionEngine.class.getSimpleName()).append("_summary").toString()
                ,() -> QueryServiceHelper.query(draftTypeObjectVo.getYjAddDuduction().getNumber(), "bnyffyjjkcze", new QFilter[]{qFilter1, qFilter2, qFilter3}));
        BigDecimal developAmount =BigDecimal.ZERO;
        // A null or empty additional-deduction list leaves its part at zero.
        if(apportionSummaryList!=null && apportionSummaryList.size()>0){
            developAmount = apportionSummaryList.stream()
                    .filter(v -> v.getBigDecimal("bnyffyjjkcze")
                            .compareTo(BigDecimal.ZERO) > 0)
                    .map(s -> s.getBigDecimal("bnyffyjjkcze"))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }

        LOGGER.info("弥补第4行数据：{}，{}，{}",nontaxAmount,treducedAmount,developAmount);

        return nontaxAmount.add(treducedAmount).add(developAmount);
    }


    private BigDecimal getAmount3(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3,DraftTypeObjectVo draftTypeObjectVo) {
        // The raw sum may be negative; getEachItemAmount floors it at zero.
        List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(new StringBuilder(ZeroRatingInEngine.class.getSimpleName()).append("_summary").toString()
                ,() -> QueryServiceHelper.query(draftTypeObjectVo.getZeroratingin().getNumber(), "zeroratinginamount", new QFilter[]{qFilter1, qFilter2, qFilter3}));
        return apportionSummaryList.stream().map(s-> s.getBigDecimal("zeroratinginamount")).reduce(BigDecimal.ZERO,BigDecimal::add);
    }


    //房地产特定业务纳税调整中项目编号为009的本年累计金额
    private BigDecimal getAmount2(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3,DraftTypeObjectVo draftTypeObjectVo) {
        // This source uses the key suffix "_summary1" instead of "_summary".
        List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(new StringBuilder(RealEstateSpeBizEngine.class.getSimpleName()).append("_summary1").toString()
                ,() -> QueryServiceHelper.query(draftTypeObjectVo.getFdctdywNstz().getNumber(),"itemnumber,bnljje", new QFilter[]{qFilter1, qFilter2, qFilter3}));
      // Only records with item number "009" count; if there are none, the result is zero.
      return apportionSummaryList.stream().filter(s-> "009".equals(s.getString("itemnumber")))
                .map(s-> s.getBigDecimal("bnljje"))
                .reduce(BigDecimal.ZERO,BigDecimal::add);
    }


    //利润总额：类型为profit的本期累计金额
    private BigDecimal getAmount1(QFilter qFilter1, QFilter qFilter2, QFilter qFilter3,DraftTypeObjectVo draftTypeObjectVo) {
        // Row 1 sums bqlje over records of type "profit" only.
        List<DynamicObject> apportionSummaryList = getSummaryDataByEngineKey(new StringBuilder( TaxpayEngine.class.getSimpleName() ).append("_summary").toString()
                ,() -> QueryServiceHelper.query(draftTypeObjectVo.getYjProfits().getNumber(), "type,bqlje", new QFilter[]{qFilter1, qFilter2, qFilter3}));
        // Logs the key looked up together with every key present in the context's summary map, so
        // a mismatch between the two can be seen in the log.
        logger.info("弥补以前年度亏损底稿:利润总额key:{},List:{}",new StringBuilder( TaxpayEngine.class.getSimpleName() ).append("_summary").toString(),
                JSONObject.toJSON(getDraftEngineContext().getSummaryDataMap().keySet()));
        return apportionSummaryList.stream().filter(s-> "profit".equals(s.getString("type"))).map(s-> s.getBigDecimal("bqlje")).reduce(BigDecimal.ZERO,BigDecimal::add);
    }
}
