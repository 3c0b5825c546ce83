/*
 * Builds the string parameter map used to initialise an annual draft declaration for one org and
 * period. buildBizParam optionally reruns YearDraftCalcService on refresh, then layers the
 * superclass parameters, last year's same-period sbbid, the map from setBizParam and the
 * yh_taxcredit_det rule ids. setBizParam resolves one policy-confirm record and passes it to
 * getIllegal, getRate and JmyhhzDgInitParamsBuilder. It then adds lookups keyed by the org id and
 * the period dates: quarterly averages, last-year declaration rows, level ids, software/IC ledger
 * values, group participation and branch allocation ratios. Missing data becomes "0", "", null or
 * an absent key, depending on the helper.
 */
package kd.taxc.tccit.business.draft.initparam;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.db.DynamicObjectUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.FzjgSeftSummaryService;
import kd.taxc.tccit.business.draft.HznsqySeftSummaryService;
import kd.taxc.tccit.business.draft.rulefetch.YearDraftCalcService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.utils.LocalDateUtils;

public class QysdsnbDraftInitParams extends DefaultInitParams {

    private static Log logger = LogFactory.getLog(QysdsnbDraftInitParams.class);
    /**
     * Maps each quarter key to the two ewblxh row numbers that queryLastYjData averages. It is
     * static and every constructor call puts the same four entries again, so its contents stay the
     * same however many instances exist.
     */
    private static Map<String, List<String>> filterMap = new HashMap<>();
    public static final String QUARTER_1 = "quarter1";
    public static final String QUARTER_2 = "quarter2";
    public static final String QUARTER_3 = "quarter3";
    public static final String QUARTER_4 = "quarter4";
    /**
     * Key under which buildBizParam stores the id of last year's same-period annual declaration,
     * or "" when there is none.
     */
    private static final String PRE_YEAR_PERIOD_SBBID = "preyearperiodsbbid";

    public QysdsnbDraftInitParams() {
        // Quarter 1 reads rows "1" and "2", quarter 2 rows "3" and "4", and so on; each pair's sum
        // is later divided by 2.
        filterMap.put(QUARTER_1, Lists.newArrayList("1", "2"));
        filterMap.put(QUARTER_2, Lists.newArrayList("3", "4"));
        filterMap.put(QUARTER_3, Lists.newArrayList("5", "6"));
        filterMap.put(QUARTER_4, Lists.newArrayList("7", "8"));
    }

    @Override
    public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
        // Superclass entries go in first, so any later put or putAll with the same key replaces
        // them.
        Map<String, String> param = super.buildBizParam(requestModel);
        // A refresh reruns the yearly draft calculation before any of the lookups below are made.
        if (requestModel.getRefresh()) {
            boolean remove_adjust_by_hand = true;
            // The "regetdata" custom event passes remove_adjust_by_hand as false; every other
            // refresh passes true.
            if("regetdata".equals(requestModel.getCustomEvent())){
                remove_adjust_by_hand = false;
            }
            YearDraftCalcService yearDraftCalcService = new YearDraftCalcService();
            Map<String, Object> calParams = new HashMap<>(16);
            calParams.put("orgId", String.valueOf(requestModel.getOrgId()));
            calParams.put("startdate", requestModel.getSkssqq());
            calParams.put("enddate", requestModel.getSkssqz());
            calParams.put("remove_adjust_by_hand", remove_adjust_by_hand);
            // datastatus "0" and the business map's policyComfirmData are handed to the
            // calculation service unchanged.
            calParams.put("datastatus", "0");
            calParams.put("policyComfirmData",requestModel.getBusinessMap().get("policyComfirmData"));
            yearDraftCalcService.execute(calParams);
        }
        Map<String, String> bizParam = setBizParam(requestModel.getExtendParams(), requestModel.getBusinessMap(), String.valueOf(requestModel.getId()),
                requestModel.getTemplateType(), String.valueOf(requestModel.getOrgId()),
                requestModel.getSkssqq(), requestModel.getSkssqz(),(String) requestModel.getBusinessMap().get("policyComfirmData"));
        //获取同期比较数据
        param.put(PRE_YEAR_PERIOD_SBBID, getSbbidOnSameTimePeriodOfLastYear(requestModel));
        // Later entries win: the setBizParam values replace same-named superclass keys, and the
        // rule-id map added below replaces both.
        param.putAll(bizParam);
        //获取yh_taxcredit_det表的税收优惠政策编码ruleId,写入参数map
        param.putAll(getYhTaxcreditDetRule(requestModel));
        param.putAll(getYhTaxcreditDetRule(requestModel));
        return param;
    }


    /**
     * Every lookup here is keyed by orgId and the two date strings. orgId must parse as a long, or
     * Long.parseLong throws NumberFormatException, and the dates must parse through DateUtils.
     */
    public Map<String, String> setBizParam(Map<String, Object> extendParams, Map<String, String> bizParams, String id, String type, String orgId,
                                           String startDate, String endDate,String policyComfirmData) {
        Map<String, String> param = new HashMap<>(16);
        // A non-blank policyComfirmData is deserialised as a tccit_policy_confirm entity;
        // otherwise getPolicy queries one. policy may be null: getIllegal and getRate then run
        // their own queries, and declaretype becomes "".
        DynamicObject policy = StringUtil.isNotBlank(policyComfirmData) ? DynamicObjectUtils.serializeToDataEntity(policyComfirmData,"tccit_policy_confirm"): // 从传入的政策确认单数据获取
                getPolicy(orgId, startDate, endDate);//为空，则查询自己的政策确认单
        param.put("orgid", orgId);
        param.put("skssqq", startDate);
        param.put("skssqz", endDate);
        param.put("illegal", getIllegal(orgId, startDate, endDate,policy).toString());
        //获取各季度从业人数、资产总额平均值
        Map<String, String> yjData = queryLastYjData(orgId, startDate);
        param.putAll(yjData);
        Map<String, String> yjmhhzData =  new JmyhhzDgInitParamsBuilder().build(policy);
        param.putAll(yjmhhzData);
        //获取上一年主表申报数据
        String lastYearSbbid = getLastYearSbbid(orgId, startDate, endDate);
        if (StringUtil.isNotBlank(lastYearSbbid)) {
            param.put("lastYearSbbid", lastYearSbbid);
        }
        //获取上一年A107041表数据
        param.putAll(queryLastA107047Data(lastYearSbbid));
        //获取层级是数据
        param.putAll(queryLevelData(orgId, startDate, endDate));
        //获取软件集成信息
        param.putAll(querySoftTZData(orgId, startDate, endDate));
        param.put("orgid", orgId);
        param.put("startDate", startDate);
        param.put("endDate", endDate);
        String declaretype = policy==null?"":policy.getString("declaretype");
        param.put("declaretype", declaretype);
        // Only declare types 210, 220 and 230 look up group membership. Any other type, an empty
        // group list or an org missing from that list leaves share as "0".
        boolean isZjg = "210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype);
        boolean isShare = false;
        if(isZjg) {
            //获取所属组织
            DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgId, endDate, "qysds", "2");
            if (!CollectionUtils.isEmpty(orgGroupObjects)) {
                // Takes the first group row whose orgrow.orgid equals this org; that row's share
                // flag alone decides the value.
                DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgId)).findFirst().orElse(null);
                isShare = object !=null && object.getBoolean("share");
            }
        }
        param.put("share", isShare?"1":"0");
        List<String> strings = AssistService.queryAssistParams("JZKC", orgId, startDate, endDate);
        // Only the first JZKC assist value is used, or 0 when there is none. It is divided by 100
        // to 2 decimals, half-up: "12.5" gives 0.125, which rounds to 0.13. A non-numeric value
        // makes new BigDecimal throw NumberFormatException.
        BigDecimal jzkc = CollectionUtils.isEmpty(strings) ? BigDecimal.valueOf(0) : new BigDecimal(strings.get(0));
        BigDecimal percent = jzkc.divide(BigDecimal.valueOf(100), 2, BigDecimal.ROUND_HALF_UP);
        param.put("tccit_dg_b105021_sum_10#tccit_dg_b105021_sum_money", percent.toString());

        param.put("sbbid", lastYearSbbid);
        // Rows 5, 6 and 7 of last year's A105070 (kjzyhndkcdjze) fill cells 6a, 6b and 6c, and row
        // 8 of A107030 (hjje) fills the a100000_7 cell. Any missing row gives 0.
        param.put("tccit_dg_b105021_sum_6a#tccit_dg_b105021_sum_money", getSixAbc("5", lastYearSbbid).toString());
        param.put("tccit_dg_b105021_sum_6b#tccit_dg_b105021_sum_money", getSixAbc("6", lastYearSbbid).toString());
        param.put("tccit_dg_b105021_sum_6c#tccit_dg_b105021_sum_money", getSixAbc("7", lastYearSbbid).toString());
        param.put("tccit_dg_a100000_7_sum_12#tccit_dg_a100000_7_sum_hjjecurrent", getLastDeclareData("8", lastYearSbbid).toString());
        //获取上一年年度申报草稿SbbId
        param.put("lastYearDraftSbbid",getLastYearDraftSbbid(orgId,startDate,endDate));
        //获取第四季度预缴sbbid
        param.put("currentq4yjsbbid",getCurrentQ4yjSbbid(orgId,startDate,endDate));
        // All three rates receive the same policy, so getRate queries only when policy is null;
        // each is 0 unless the declare type is 210 or 230.
        param.put("zjgftbl", getRate(orgId,endDate,"zjgftbl",policy).toString());
        param.put("czjzfpbl", getRate(orgId,(endDate),"czjzfpbl",policy).toString());
        param.put("fzjgftbl", getRate(orgId,endDate,"fzjgftbl",policy).toString());
        //“营业利润”指标是否存在调整项目
        param.put("yylr_rule", isExistsRules(orgId).toString());
        //是否参与汇缴
        DynamicObject groupScheme = HznsqySeftSummaryService.getGroupScheme(Long.parseLong(orgId), DateUtils.stringToDate(startDate));
        String zjgcysysfp = "N";
        if(null != groupScheme){
            zjgcysysfp = groupScheme.getBoolean("participation")?"Y":"N";
        }
        param.put("zjgcysysfp", zjgcysysfp);
        // The credit code is used below to pick this org's row from the branch summary.
        String unifiedSocialCreditCode = HznsqySeftSummaryService.getUnifiedSocialCreditCode(Long.parseLong(orgId));
        Map<String, Object> fzjgSeftSummaryCustomParams = new HashMap<>();
        //核算组织
        fzjgSeftSummaryCustomParams.put("orgid", orgId);
        //所得税期间起
        fzjgSeftSummaryCustomParams.put("skssqq", startDate);
        //所得税期间止
        fzjgSeftSummaryCustomParams.put("skssqz", endDate);
        //分支机构税收汇总
        DynamicObjectCollection collection = FzjgSeftSummaryService.calcSummaryResult(fzjgSeftSummaryCustomParams);
        // Both ratios stay "0" when the summary is empty or when no row matches the filters below.
        String fzjgsefpblByTyshxydm = "0";
        String fzjgsefpblByFzjgmc = "0";
        if(!CollectionUtils.isEmpty(collection)){
            //总机构独立生产经营部门
            String fzjgmc = ResManager.loadKDString("总机构独立生产经营部门", "HznsqySeftSummaryService_0", "taxc-tccit");
            // First match is by credit code: the first row whose tyshxydm equals this org's code,
            // skipping the head-office department row, which is identified by its localised name.
            DynamicObject obj = collection.stream()
                    .filter(e -> unifiedSocialCreditCode.equals(e.getString("tyshxydm")) &&
                            !fzjgmc.equals(e.getString("fzjgmc"))).findFirst().orElse(null);
            if (obj != null) {
                fzjgsefpblByTyshxydm = obj.getString("fpbl");
            }
            //（独立生产经营部门）
            String fzjgmcFilter = ResManager.loadKDString("（独立生产经营部门）", "HznsqySeftSummaryPlugin_0", "taxc-tccit");
            // Second match is by name: the first row whose fzjgmc contains the localised
            // department suffix, again skipping the head-office department row.
            obj = collection.stream()
                    .filter(e -> e.getString("fzjgmc").contains(fzjgmcFilter) &&
                            !fzjgmc.equals(e.getString("fzjgmc"))).findFirst().orElse(null);
            if (obj != null) {
                fzjgsefpblByFzjgmc = obj.getString("fpbl");
            }
        }
        param.put("fzjgsefpblByTyshxydm", fzjgsefpblByTyshxydm);
        param.put("fzjgsefpblByFzjgmc", fzjgsefpblByFzjgmc);
        // Logs the whole finished map at info level.
        logger.info("QysdsnbDraftInitParams:" + param);
        return param;
    }

    /**
     * Returns 0 unless the policy has declare type 210 or 230; the policy is the one passed in, or
     * else one queried by org and exact end date. A null stored field falls back to 0.5 for
     * zjgftbl and to 0.25 otherwise. Any type other than "zjgftbl" or "czjzfpbl" reads fzjgftbl:
     * "fzjgftbl" with a null field gives 0.25.
     */
    public static BigDecimal getRate(String orgid,String endDate,String type,DynamicObject policyConfirm){
        QFilter qFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", "=", DateUtils.stringToDate(endDate));
        // When policyConfirm is given, the two filters are built but no query runs.
        DynamicObject dyo = policyConfirm!=null?policyConfirm:QueryServiceHelper.queryOne("tccit_policy_confirm","declaretype,zjgftbl,czjzfpbl,fzjgftbl",
                new QFilter[]{qFilter,qFilter1});
        BigDecimal rate = new BigDecimal(0);
        ArrayList<String> list = Lists.newArrayList("210", "230");
        if(null != dyo && list.contains(dyo.getString("declaretype"))){
            if("zjgftbl".equals(type)){
                if(dyo.getString("zjgftbl")!=null){
                    rate = new BigDecimal(dyo.getString("zjgftbl"));
                }else{
                    rate = new BigDecimal("0.5");
                }
            }else if("czjzfpbl".equals(type)){
                if(dyo.getString("czjzfpbl")!=null){
                    rate = new BigDecimal(dyo.getString("czjzfpbl"));
                }else{
                    rate = new BigDecimal("0.25");
                }
            }else {
                if(dyo.getString("fzjgftbl")!=null){
                    rate = new BigDecimal(dyo.getString("fzjgftbl"));
                }else{
                    rate = new BigDecimal("0.25");
                }
            }
        }
        return rate;
    }

    /**
     * The range starts on the first day of the month two months before endDate, so a December end
     * gives October 1 of the same year. Returns the id of the matching qysdsjb declaration, or
     * "0".
     */
    private String getCurrentQ4yjSbbid(String orgId, String startDate, String endDate) {
        Date date = DateUtils.stringToDate2(endDate);

        Date firstDateOfSeason = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(date, -2));
        DynamicObject sbb = YbnsrService.queryYbnsr(orgId, "qysdsjb", DateUtils.format(firstDateOfSeason), endDate, 0, null);
        if (sbb != null) {
            return sbb.getString("id");
        }
        return "0";
    }

    /**
     * 获取本年预缴申报各季度从业人数、资产总额的平均值
     *
     * @param orgId     组织id
     * @param startDate 开始时间
     * @return
     */
    private Map<String, String> queryLastYjData(String orgId, String startDate) {
        // All eight rows of the current-year prepayment declaration are read in one query, grouped
        // by ewblxh and summed per quarter pair. Every quarter gets both keys. With no rows, cyrs
        // is "0" and zcze is "0.00". Example: cyrs 10 and 15 give 25 / 2 = 12.5, which rounds to
        // 13; zcze 100.01 and 100.02 give 100.015, which rounds to 100.02.
        Map<String, String> result = new HashMap<>(4);
        //报表详情之季度填报信息
        QFilter sbbIdFilter = new QFilter("sbbid", QCP.equals, getCurrentYearSbbId(Long.parseLong(orgId), DateUtils.stringToDate2(startDate)));
        List<String> ewblxh = filterMap.values().stream().flatMap(a -> a.stream()).collect(Collectors.toList());
        QFilter itemFilter = new QFilter("ewblxh", QCP.in, ewblxh);
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_qysds_jdtbxx", "ewblxh,cyrs,zcze", new QFilter[]{sbbIdFilter, itemFilter});
        Map<String, List<DynamicObject>> group = query.stream().collect(Collectors.groupingBy(a -> a.getString("ewblxh")));
        for (Map.Entry<String, List<String>> entry : filterMap.entrySet()) {
            BigDecimal cyrs = BigDecimal.ZERO;
            BigDecimal zcze = BigDecimal.ZERO;
            for (String xh : entry.getValue()) {
                List<DynamicObject> orDefault = group.getOrDefault(xh, new ArrayList<>());
                for (DynamicObject object : orDefault) {
                    // Every row for both row numbers is added, so two rows under one number are
                    // both counted while the divisor stays 2.
                    cyrs = cyrs.add(object.getBigDecimal("cyrs"));
                    zcze = zcze.add(object.getBigDecimal("zcze"));
                }
            }
            //求平均值
            cyrs = divide(cyrs, 2, 0);
            zcze = divide(zcze, 2, 2);
            //直接写入map
            result.put(entry.getKey() + "_cyrs", cyrs.toPlainString());
            result.put(entry.getKey() + "_zcze", zcze.toPlainString());
        }
        return result;
    }

    /**
     * The division has no scale, which is exact for divisor 2 because halving always terminates; a
     * divisor with a non-terminating quotient would throw ArithmeticException. The result is then
     * rounded half-up to newScale.
     */
    private BigDecimal divide(BigDecimal sum, int divisor, int newScale) {
        return sum.divide(new BigDecimal(divisor)).setScale(newScale, RoundingMode.HALF_UP);
    }

    /**
     * Both ranges lie in skssqq's own year. The query matches the org's qysdsjb records covering
     * exactly December or exactly October to December, in editing or declared status. Returns ""
     * when none match.
     */
    private String getCurrentYearSbbId(Long orgid, Date skssqq) {
        //查询本年12月或第四季度的预缴申报
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        Date lastYearBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 1));
        Date lastYearEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        Date lastQuarterBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 10, 1));
        Date lastQuarterEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter monthFilter = new QFilter("skssqq", QCP.equals, lastYearBegin).and(new QFilter("skssqz", QCP.equals, lastYearEnd));
        QFilter quarterFilter = new QFilter("skssqq", QCP.equals, lastQuarterBegin).and(new QFilter("skssqz", QCP.equals, lastQuarterEnd));
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        QFilter declareStatusFilter = new QFilter("declarestatus", "in", Lists.newArrayList("editing", "declared"));
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ",
                new QFilter[]{orgFilter, monthFilter.or(quarterFilter), typeFilter, declareStatusFilter});
        if(CollectionUtils.isEmpty(temp)){
            return "";
        }
        //按修改时间倒序，取最新的一条
        return temp.stream().sorted(Comparator.comparing((DynamicObject s)-> (s.getDate("modifytime")),
                Comparator.nullsFirst(Comparator.<Date>naturalOrder())).reversed()).findFirst().get().getString("id");
    }

    /**
     * Returns the id only when the record is declared and its billstatus is not "A". Otherwise it
     * returns null, unlike the "0" or "" returned by the other helpers.
     */
    private String getLastYearSbbid(String orgId, String startDate, String endDate) {
        DynamicObject sbb = YbnsrService.queryYbnsr(orgId, "qysdsnb", startDate, endDate, -12, null);
        if (sbb != null) {
            String declarestatus = sbb.getString("declarestatus");
            String billstatus = sbb.getString("billstatus");
            if (!"A".equals(billstatus) && "declared".equals(declarestatus)) {
                return sbb.getString("id");
            }
        }
        return null;
    }

    private String getLastYearDraftSbbid(String orgId, String startDate, String endDate) {
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        // Matches drafts whose period is exactly this period shifted back 12 months. No ordering
        // is set, so with several matches the first row returned is used; with none the result is
        // "0".
        QFilter monthFilter = new QFilter("skssqq", QCP.equals, DateUtils.addMonth(DateUtils.stringToDate(startDate), -12)).and(new QFilter("skssqz", QCP.equals, DateUtils.addMonth(DateUtils.stringToDate(endDate), -12)));
        QFilter typeFilter = new QFilter("type", QCP.equals, "draft_qysdsnb");
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", "id",
                new QFilter[]{orgFilter, monthFilter, typeFilter});
        if (null != temp && temp.size() > 0) {
            return temp.get(0).getString("id");
        }
        return "0";
    }

    private BigDecimal getSixAbc(String rowType, String sbbid) {
        QFilter itemFilter = new QFilter("ewblxh", QCP.equals, rowType);
        QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, sbbid);
        // Reads one A105070 row by row number and sbbid; the result is ZERO when no row is found.
        DynamicObject object = QueryServiceHelper.queryOne("tccit_qysds_a105070", "kjzyhndkcdjze", new QFilter[]{itemFilter, sbbidFilter});
        BigDecimal result = object != null ? object.getBigDecimal("kjzyhndkcdjze") : BigDecimal.ZERO;
        return result;
    }

    /**
     * 获取政策确认单
     *
     * @param orgid    核算组织
     * @param skssqq   税款所属期起
     * @param skssqz   税款所属期止
     * @return
     */
    private DynamicObject getPolicy(String orgid,
                                    String skssqq,
                                    String skssqz) {
        // Matches a confirmation whose start is on or after skssqq and whose end is on or before
        // DateUtils.getDayLast(skssqz). Only the id is queried; loadSingle then loads the full
        // entity that the callers read.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_policy_confirm", "id", getQfilter(orgid, skssqq, skssqz).toArray());
        if (dynamicObject == null) return null;
        return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tccit_policy_confirm");
    }

    private QFilter getQfilter(String orgid, String skssqq, String skssqz) {
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        QFilter filter = new QFilter("orgid", "=", Long.parseLong(orgid)).and("startdate", ">=", startDate).and(new QFilter("enddate", "<=", DateUtils.getDayLast(endDate)));
        return filter;
    }

    private Boolean getIllegal(String orgidStr, String skssqqStr, String skssqzStr,DynamicObject policy) {
        // A supplied policy decides directly. Otherwise the query needs exact start and end dates,
        // which is stricter than getPolicy's range match, and no match gives FALSE.
        if (policy != null) return policy.getBoolean("illegal");
        Long orgid = Long.parseLong(orgidStr);
        Date skssqq = DateUtils.stringToDate(skssqqStr);
        Date skssqz = DateUtils.stringToDate(skssqzStr);
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        DynamicObjectCollection policyConfirm = QueryServiceHelper.query("tccit_policy_confirm", "illegal", new QFilter[]{orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(policyConfirm)) {
            return Boolean.FALSE;
        }
        return policyConfirm.get(0).getBoolean("illegal");
    }

    private String getSbbidOnSameTimePeriodOfLastYear(DeclareRequestModel requestModel) {
        //获取同期上一年sbbid
        String preStartData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqq()), -1));
        String preEndData = DateUtils.format(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqz()), -1));
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(String.valueOf(requestModel.getOrgId()), "qysdsnb", preStartData, preEndData, 0, null);
        return dynamicObject != null ? dynamicObject.getString("id") : "";
    }

    /**
     * 判断common和同组织是否存在调整项目
     *
     * @param orgidStr
     * @return
     */
    public Boolean isExistsRules(String orgidStr) {
        Long orgid = Long.parseLong(orgidStr);
        // True only when the shared and org-level REMINCOME rules include one whose item number is
        // "110"; an empty list gives false.
        List<DynamicObject> allLRuleList = RuleService.getSharingAndOrgRules(orgid, RuleTypeEnum.REMINCOME, null).get(RuleTypeEnum.REMINCOME);
        return !CollectionUtils.isEmpty(allLRuleList) ? allLRuleList.stream().anyMatch(s -> "110".equals(s.getDynamicObject("item").getString("number"))) : false;
    }

    private BigDecimal getLastDeclareData(String rowType, String sbbid) {
        QFilter itemFilter = new QFilter("ewblxh", QCP.equals, rowType);
        QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, sbbid);
        // Same pattern as getSixAbc, reading hjje from A107030.
        DynamicObject object = QueryServiceHelper.queryOne("tccit_qysds_a107030", "hjje", new QFilter[]{itemFilter, sbbidFilter});
        BigDecimal result = object != null ? object.getBigDecimal("hjje") : BigDecimal.ZERO;
        return result;
    }

    /**
     * 获取表yh_taxcredit_det中的ruleid值,优惠明细表税收优惠政策编码
     * 用于填充yh_taxcredit_det中关于税收优惠政策编码的内容
     *
     * @param requestModel
     * @return ruleId 集合
     */
    private Map<String, String> getYhTaxcreditDetRule(DeclareRequestModel requestModel) {
        // Exactly six keys are always produced, "tccit_yh_taxcredit_det_901" through "_906",
        // matched by org and exact period.
        ArrayList<String> list = Lists.newArrayList("901", "902", "903", "904","905","906");
        QFilter orgFilter = new QFilter("org", QCP.equals, requestModel.getOrgId());
        Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
        Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());
        QFilter startDateFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter endDateFilter = new QFilter("skssqz", QCP.equals, skssqz);
        //按itemnumber过滤
        QFilter itemFilter = new QFilter("itemnumber", QCP.in, list);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_yh_taxcredit_det", "ruleid,itemnumber", new QFilter[]{orgFilter, startDateFilter, endDateFilter, itemFilter});
        //直接写入map
        Map<String, String> map = new HashMap<>(16);
        for (String str : list) {
            //map的key为前缀+itemnumber
            map.put("tccit_yh_taxcredit_det_" + str, getRuleId(dynamicObjectCollection, str));
        }
        return map;
    }

    private String getRuleId(DynamicObjectCollection dynamicObjectCollection, String itemnumber) {
        // A linear scan where the first row with the item number wins; "0" means no row matched.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            if (itemnumber.equals(dynamicObject.getString("itemnumber"))) {
                return dynamicObject.get("ruleid").toString();
            }
        }
        return "0";
    }

    /**
     * 获取前一年A107041表的bnd、qynd值
     *
     * @param lastYearSbbid sbbid
     * @return
     */
    private Map<String, String> queryLastA107047Data(String lastYearSbbid) {
        Map<String, String> result = new HashMap<>(16);
        QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, lastYearSbbid);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_qysds_a107041", "ewblxh,bnd,qynd", new QFilter[]{sbbidFilter});
        // Each row gives two keys; row "3", for example, gives "tccit_qysds_a107041_3#bnd" and
        // "tccit_qysds_a107041_3#qynd". No rows give an empty map.
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            result.put("tccit_qysds_a107041_" + dynamicObject.getString("ewblxh") + "#bnd", dynamicObject.getBigDecimal("bnd").toString());
            result.put("tccit_qysds_a107041_" + dynamicObject.getString("ewblxh") + "#qynd", dynamicObject.getBigDecimal("qynd").toString());
        }
        return result;
    }

    /**
     * 获取层级是数据
     *
     * @param orgidStr
     * @param skssqqStr
     * @param skssqzStr
     * @return
     */
    private Map<String, String> queryLevelData(String orgidStr, String skssqqStr, String skssqzStr) {
        // Three sources are tried in order. First is the cell value of the rdesd_gxqyyhmx
        // declaration for the exact period. Next is the hightechscope of the org's high-tech
        // account. Last is the territory of last year's A107041 rows. The first two walk the tree
        // upward; the third matches names.
        Map<String, String> result = new HashMap<>(16);
        Long orgid = Long.parseLong(orgidStr);
        Date skssqq = DateUtils.stringToDate(skssqqStr);
        Date skssqz = DateUtils.stringToDate(skssqzStr);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        //高新企业优惠明细表
        String detailId = "";
        //(“高新企业优惠明细表”的“税务事项通知书”指标)
        QFilter templatetypeFilter = new QFilter("templatetype", QCP.equals, "rdesd_gxqyyhmx");
        DynamicObject query = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id", new QFilter[]{orgFilter, dateFilter, templatetypeFilter});
        //获取到子表
        if (query != null) {
            QFilter entryIdFilter = new QFilter("entryid", QCP.equals, query.getLong("id"));
            QFilter cellnumberFilter = new QFilter("cellnumber", QCP.equals, "gxqyyhmxb_sjly#gxqyyhmxb_jczl");
            DynamicObject detail = QueryServiceHelper.queryOne("tpo_declare_detail_tsd", "value", new QFilter[]{entryIdFilter, cellnumberFilter});
            if (detail != null) {
                detailId = detail.getString("value");
            }
        }
        if (StringUtil.isNotBlank(detailId)) {
            //递归存储层级信息
            getLevelNameMap(Long.parseLong(detailId), result);
        } else {
            //高企台账表
            DynamicObject highTechAccount = null;
            //年度
            QFilter yearFilter = new QFilter("year", QCP.equals, skssqq);
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_high_tech_account", "id", new QFilter[]{orgFilter, yearFilter});
            if (dynamicObject != null) {
                highTechAccount = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tccit_high_tech_account");
            }
            if (highTechAccount != null && highTechAccount.getDynamicObject("hightechscope") != null) {
                DynamicObject hightechscope = highTechAccount.getDynamicObject("hightechscope");
                getLevelNameMap(hightechscope.getLong("id"), result);
            } else {
                DynamicObjectCollection perDeclareData = new DynamicObjectCollection();
                // Covers the whole calendar year before skssqq, using the first and last dates of
                // that year.
                Date date = DateUtils.addMonth(skssqq, -12);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(date);
                Date lastDateOfYear = DateUtils.getLastDateOfYear(date);
                QFilter stratFilter = new QFilter("skssqq", QCP.equals, firstDateOfYear);
                QFilter endFilter = new QFilter("skssqz", QCP.equals, lastDateOfYear);
                QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsnb");
                DynamicObject nsrxx = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{orgFilter, stratFilter, endFilter, typeFilter});
                if (nsrxx != null) {
                    QFilter sbbidFilter = new QFilter("sbbid", QCP.equals, nsrxx.getString("id"));
                    perDeclareData = QueryServiceHelper.query("tccit_qysds_a107041", "ewblxh,bnd,qynd,territory", new QFilter[]{sbbidFilter});
                }
                if (!CollectionUtils.isEmpty(perDeclareData)) {
                    //技术领域树形排序bizdefen_tree
                    QFilter mainidFilter = new QFilter("mainid", QCP.equals, 1067889017892113408L);
                    DynamicObjectCollection bizdefenTreeColl = QueryServiceHelper.query("tpo_tccit_bizdefen_tree", "id,projectname", new QFilter[]{mainidFilter});
                    // Territory text from rows 1, 2 and 3 becomes the name for levels 1, 2 and 3;
                    // a missing row gives "".
                    String leveldesc1 = perDeclareData.stream().filter(e -> "1".equals(e.getString("ewblxh"))).map(e -> e.getString("territory")).findFirst().orElse("");
                    String leveldesc2 = perDeclareData.stream().filter(e -> "2".equals(e.getString("ewblxh"))).map(e -> e.getString("territory")).findFirst().orElse("");
                    String leveldesc3 = perDeclareData.stream().filter(e -> "3".equals(e.getString("ewblxh"))).map(e -> e.getString("territory")).findFirst().orElse("");
                    //根据territory去技术领域树形排序中找到对应id编号
                    for (DynamicObject bizdefenTree : bizdefenTreeColl) {
                        String prjectname = bizdefenTree.getString("projectname");
                        String id = bizdefenTree.getString("id");
                        // Each node fills at most one level, checked in the order 1, 2, 3. If
                        // several nodes share a projectname, the last one in query order keeps the
                        // key.
                        if (prjectname.equals(leveldesc1)) {
                            result.put("level_leveldescid1", id);
                            continue;
                        }
                        if (prjectname.equals(leveldesc2)) {
                            result.put("level_leveldescid2", id);
                            continue;
                        }
                        if (prjectname.equals(leveldesc3)) {
                            result.put("level_leveldescid3", id);
                            continue;
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Walks from a node up to the root, storing each node's id under "level_leveldescid" plus its
     * level. A level-3 start therefore fills 3, then 2 and 1 from its parents.
     */
    private void getLevelNameMap(Long id, Map<String, String> result) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tpo_tccit_bizdefen_tree");
        result.put("level_leveldescid" + dynamicObject.getString("level"), id.toString());
        DynamicObject parent = (DynamicObject) dynamicObject.get("parent");
        if (parent != null) {
            getLevelNameMap(parent.getLong("id"), result);
        }
    }

    /**
     * 获取软件集成数据
     *
     * @param orgidStr
     * @param skssqqStr
     * @param skssqzStr
     * @return
     */
    private Map<String, String> querySoftTZData(String orgidStr, String skssqqStr, String skssqzStr) {
        // Reads one tccit_soft_ic_qyyh record whose year falls in skssqq's calendar year, and
        // copies seven header fields under the "tccit_soft_ic_yg_summary_" prefix plus the three
        // entry rows. With no record, the map stays empty.
        Map<String, String> result = new HashMap<>(16);
        Long orgid = Long.parseLong(orgidStr);
        Date skssqq = DateUtils.stringToDate(skssqqStr);
        Date skssqz = DateUtils.stringToDate(skssqzStr);
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(skssqq);
        //年度
        QFilter yearFilter = new QFilter("year", QCP.large_equals, firstDateOfYear).and(new QFilter("year", QCP.less_equals, lastDateOfYear));
        String entityName = "tccit_soft_ic_yg_summary";
        //集成电路企业员工情况统计表
        DynamicObject object = QueryServiceHelper.queryOne("tccit_soft_ic_qyyh", "id", new QFilter[]{orgFilter, yearFilter});
        if(object !=null){
            DynamicObject tzxx = BusinessDataServiceHelper.loadSingle(object.get("id"), "tccit_soft_ic_qyyh");
            DynamicObjectCollection qtzbCard = tzxx.getDynamicObjectCollection("entryentity");
            result.put(entityName + "_" + "bnypjzgzrs", tzxx.get("bnypjzgzrs").toString());
            result.put(entityName + "_" + "jydxzkysxlzgrs", tzxx.get("jydxzkysxlzgrs").toString());
            result.put(entityName + "_" + "yjkfryrs", tzxx.get("yjkfryrs").toString());
            result.put(entityName + "_" + "yffyze", tzxx.getBigDecimal("yffyze").toString());
            result.put(entityName + "_" + "jnyffyje", tzxx.getBigDecimal("jnyffyje").toString());
            result.put(entityName + "_" + "qysrze", tzxx.getBigDecimal("qysrze").toString());
            result.put(entityName + "_" + "fhtjdxssr", tzxx.getBigDecimal("fhtjdxssr").toString());
            // The three items are read by position from the entry rows, so their order decides
            // which item each row fills.
            calcQtzb("qtzb1", qtzbCard, result,entityName);
            calcQtzb("qtzb2", qtzbCard, result,entityName);
            calcQtzb("qtzb3", qtzbCard, result,entityName);
        }
        return result;
    }

    private void calcQtzb(String item, DynamicObjectCollection qtzbCard, Map<String, String> result,String entityName) {
        DynamicObject card = null;
        // Rows are used only when there are exactly three; items qtzb1 to qtzb3 take positions 0
        // to 2, and any other count adds nothing.
        if (qtzbCard.size() == 3) {
            switch (item) {
                case "qtzb1":
                    card = qtzbCard.get(0);
                    break;
                case "qtzb2":
                    card = qtzbCard.get(1);
                    break;
                case "qtzb3":
                    card = qtzbCard.get(2);
                    break;
                default:
                    card = null;
                    break;
            }
        }
        // A blank zbname skips the row. Otherwise qtzb2 writes
        // "tccit_soft_ic_yg_summary_qtzb2_jeslqtzb2" from zbz and
        // "tccit_soft_ic_yg_summary_qtzb2_itemname" from zbname.
        if (card != null && StringUtils.isNotBlank(card.getString("zbname"))) {
            result.put(entityName + "_" + item + "_jesl"+item, card.get("zbz").toString());
            result.put(entityName + "_" + item + "_itemname", card.get("zbname").toString());
        }
    }

}
