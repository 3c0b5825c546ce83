/*
 * Builds the string parameter map that initializes simplified enterprise income tax declaration
 * forms for one organization and one tax period, keyed by the period start and end strings skssqq
 * and skssqz. buildBizParam starts from the base-class map and adds values in turn: registration
 * data, prepayment mode, business and company types, and the prior-year, prior-period and
 * prior-quarter declaration ids. It then adds year bounds, branch taxpayer details, the
 * head-office declaration id, profit summary amounts and, for business type "2", head-office
 * apportionment totals. Most helpers run their own queries and return "", "0" or "1" instead of
 * null when nothing is found. getProfitSummary reads PREYEARSBBID back out of the map, so that
 * entry must be stored first.
 */
package kd.taxc.tccit.business.declare.initparam;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.initparam.DefaultInitParams;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.utils.DateRangeUtils;

/**
 * @desc: 企业所得税简易申报初始化表参
 */
public class TccitSInitParams extends DefaultInitParams {

  /**
   * Used only by getNumberByName, to log a failed numeric read.
   */
  private static final Log logger = LogFactory.getLog(TccitSInitParams.class);

  public static final String QYSDSYB = "qysdsyb";
  public static final String QYSDSJB = "qysdsjb";

  /**
   * Keys under which buildBizParam stores its values; every value stored in the map is a string.
   */
  private static final String REGISTYEAR = "registyear";
  private static final String ADVANCE_PAY_MODE = "advancepaymode";
  private static final String BUSINESS_TYPE = "businesstype";
  private static final String REGISTMONTH = "registmonth";
  private static final String DECLARE_COMPANY_TYPE = "companytype";

  public static final String ORGPATTERN = "orgpattern";

  private static final String PREYEARSBBID = "preyearsbbid";
  private static final String PREPERIODSBBID = "preperiodsbbid";
  private static final String LASTYEAR_STARTDATE = "lastYearStartDate";
  private static final String LASTYEAR_ENDDATE = "lastYearEndDate";
  private static final String BEGINYEAR = "beginYear";
  private static final String ENDYEAR = "endYear";

  /**
   * The YJ_ keys hold the taxpayer record chosen through the declaration plan (getFzjgInfos),
   * while FZJGMC and FZJGNSRSBH hold the current organization's own bastax_taxorg record.
   */
  private static final String YJ_FZJGMC = "yj_fzjgmc";
  private static final String FZJGMC    = "fzjgmc";
  private static final String YJ_FZJGNSRSBH    = "yj_fzjgnsrsbh";
  private static final String FZJGNSRSBH    = "fzjgnsrsbh";
  private static final String IS_FANGDICHAN_COMPANY    = "isfangdichan";
  private static final String ZJG_SBBID = "zjgSbbid";
  private static final String REGISTERTIME = "registertime";
  private static final String IS_GX_TAX = "isGXTax";



  @Override
  public Map<String, String> buildBizParam(DeclareRequestModel requestModel) {
    // Entries put below replace any base-class entry with the same key.
    Map<String, String> param = super.buildBizParam(requestModel);
    Map<String, Object> extendParams = new HashMap<>();
    // Passed to the prior-year queryYbnsr lookup as an extra declarestatus condition of
    // "declared".
    extendParams.put("declarestatus", "declared");
    // The start comes from skssqq and the end from skssqz, each shifted back one year; a period
    // inside one year yields the first and last day of the previous calendar year.
    String preStartData = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqq()), -1)));
    String preEndData = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.addYear(DateUtils.stringToDate(requestModel.getSkssqz()), -1)));
    //季度上个季度
    String lastSeasonEndDate = DateUtils.format(DateUtils.addMonthForLastDate(DateUtils.stringToDate(requestModel.getSkssqz()),-3));

    //默认取上年度数据
    DynamicObject preYear = YbnsrService.queryYbnsr(requestModel.getOrgId().toString(), "qysdsnb", preStartData, preEndData, 0, extendParams);
    // First day of the start's year and last day of the end's year; a quarter yields its whole
    // calendar year.
    String beginYear = DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(requestModel.getSkssqq())));
    String endYear = DateUtils.format(DateUtils.getLastDateOfYear(DateUtils.stringToDate(requestModel.getSkssqz())));
    Date registertime = null;
    // If the lookup fails or has no data, registertime stays null and both registration keys
    // become "".
    TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId());
    if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
      DynamicObject dynamicObject = result.getData();
      registertime = dynamicObject.getDate("registertime");
    }
    param.put(REGISTYEAR, registertime!= null?String.valueOf(DateUtils.getYearOfDate(registertime)):"");
    param.put(REGISTMONTH, registertime!= null?String.valueOf(DateUtils.getMonthOfDate(registertime)):"");
    // Reads the prepayment mode from the previous period's main form and falls back to "1".
    param.put(ADVANCE_PAY_MODE, getAdvancePayMode(requestModel.getTemplateType(), requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
    param.put(BUSINESS_TYPE, DeclareCompanyTypeService.getBusinesstype(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
    param.put(DECLARE_COMPANY_TYPE, DeclareCompanyTypeService.getDeclareCompanyType(requestModel.getOrgId().toString(), requestModel.getSkssqz()));
    // 跨地区经营企业类型
    DynamicObject object  = DeclareCompanyTypeService.getOrgGroup(requestModel.getOrgId().toString(), requestModel.getSkssqz());
    // kdq_companytype is added only when a group record exists, so consumers must allow the key to
    // be missing.
    if(object != null){
      param.put("kdq_companytype",object.getString("kdqjyqylx"));

    }
    param.put(ORGPATTERN, getOrgPattern(requestModel.getOrgId()));
    //上个年度申报id
    param.put(PREYEARSBBID, preYear!= null ? preYear.getString("id") : "");
    //上个期间申报id,跨年时需要为空
    param.put(PREPERIODSBBID, getPrePeriodSbbid(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz()));
    //上个季度id
    String prequartersbbid = getPreQuarterSbbid(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz());
    // A blank prior-quarter id, for example in the first quarter of a year, is sent as "1", unlike
    // PREPERIODSBBID, which stays empty.
    prequartersbbid = StringUtils.isBlank(prequartersbbid) ? "1" : prequartersbbid;
    param.put("prequartersbbid",prequartersbbid);
    param.put(LASTYEAR_STARTDATE, preStartData);
    param.put(LASTYEAR_ENDDATE, preEndData);
    param.put(BEGINYEAR, beginYear);
    param.put(ENDYEAR, endYear);
    // Date.getMonth is zero-based, so +1 gives the calendar month: a period ending in the ninth
    // month gives 8 + 1 = "9". The key is stored as "moth", exactly as written.
    String month = String.valueOf(DateUtils.stringToDate(requestModel.getSkssqz()).getMonth()+1);
    param.put("moth",month);
    //季度末置值
    String isSeaonLast = "0";
    // Month 3, 6, 9 or 12 marks the period end as a quarter end.
    if ("3".equals(month) || "6".equals(month) || "9".equals(month) || "12".equals(month))
      isSeaonLast = "1";
    param.put("isSeaonLast",isSeaonLast);
    param.put("lastSeasonEndDate",lastSeasonEndDate);


    // May be null when no plan applies; the Optional chains then store "" for both YJ_ keys.
    DynamicObject  fzjgInfos  = getFzjgInfos(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
    param.put(YJ_FZJGMC, Optional.ofNullable(fzjgInfos).map(s->s.getString("taxpayer")).orElseGet(()->""));
    param.put(YJ_FZJGNSRSBH, Optional.ofNullable(fzjgInfos).map(s->s.getString("unifiedsocialcode")).orElseGet(()->""));
    //本公司
    DynamicObject taxMain = (DynamicObject) TaxcMainDataServiceHelper.queryTaxcMainByOrgId(requestModel.getOrgId()).getData();
    param.put(IS_FANGDICHAN_COMPANY, getIsFangdichanCompany(taxMain));
    // Holds "0" unless the organization's plan has declaration "3" and a matching head-office
    // filing exists.
    param.put(ZJG_SBBID, getZjgSbbid(requestModel.getOrgId(), DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz())));
    param.put(FZJGMC, Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s->s.getString("taxpayer")).orElseGet(()->""));
    param.put(FZJGNSRSBH, Optional.ofNullable(getBastaxTaxorgInfo(requestModel.getOrgId())).map(s->s.getString("unifiedsocialcode")).orElseGet(()->""));
    param.put("registeraddress",OrgGroupService.getRegisteraddressId(requestModel.getOrgId().toString(),requestModel.getSkssqq(),requestModel.getSkssqz()));


    // The && short-circuits, so OrgGroupService.isFzjg runs only when isSzHasGroup is true; the
    // combined result is stored as "true" or "false" under "isSzHasGroup".
    Boolean isFzjg = isSzHasGroup(requestModel.getOrgId())
        && OrgGroupService.isFzjg(requestModel.getOrgId(), DateUtils.stringToDate2(requestModel.getSkssqz()));
    param.put("isSzHasGroup",isFzjg.toString());
    //税务登记日期所在季度
    param.put(REGISTERTIME, getBusRegistrationQuarter(requestModel.getOrgId().toString(), requestModel.getSkssqq()));
    if(taxMain!= null){
      DynamicObject taxoffice = taxMain.getDynamicObject("taxoffice");
      // True only when the tax office longnumber equals this fixed code and the business type is
      // "1"; IS_GX_TAX is not set at all when taxMain is null.
      param.put(IS_GX_TAX, String.valueOf("14500000000".equals(taxoffice.getString("longnumber"))&&"1".equals(param.get(BUSINESS_TYPE))));
    }
    // Must come after PREYEARSBBID is stored, because getProfitSummary reads it from param.
    Map<String, String> profitSummary = getProfitSummary(param, requestModel);
    param.putAll(profitSummary);

    boolean isParticipation = isParticipation(requestModel.getOrgId(),DateUtils.stringToDate(requestModel.getSkssqq()), DateUtils.stringToDate(requestModel.getSkssqz()));
    param.put("isParticipation", isParticipation ? "Y" : "N");
    // Only business type "2" receives the head-office totals.
    if ("2".equals(param.get(BUSINESS_TYPE))) {
      Map<String, String> zjgxx = getZjgxxInfo(requestModel);
      param.putAll(zjgxx);
    }
    return param;
  }

  /**
   * Returns zjgftsdse and zjgczjzfpsdse, both starting at zero, with the source chosen by
   * comparing the period end with a fixed quarter-end date. If they are equal, the totals are
   * row-1 values summed over that organization's qysdsjb filings between a fixed year start and
   * cutoff. If the period end is later, they come from the previous period's branch table. If it
   * is earlier, both stay "0".
   */
  private Map<String, String> getZjgxxInfo(DeclareRequestModel requestModel) {
    Map<String, String> result = new HashMap<>();
    Date skssqq = DateUtils.stringToDate(requestModel.getSkssqq());
    Date skssqz = DateUtils.stringToDate(requestModel.getSkssqz());

    BigDecimal zjgftsdse = BigDecimal.ZERO;
    BigDecimal zjgczjzfpsdse = BigDecimal.ZERO;

    // 属于2025年第三季度
    if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) == 0) {
      QFilter dateFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate("2025-01-01"))
          .and(new QFilter("skssqz", "<", DateUtils.stringToDate("2025-08-31")));
      QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
      QFilter orgFilter = new QFilter("org", "=", requestModel.getOrgId());
      // 2025年内、所属期止早于8月31日的企业所得税简易申报id
      DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter,typeFilter});
      // Collects every matching filing id, so amounts from several earlier periods are added
      // together.
      List<String> sbbids = new ArrayList<>(16);
      objects.stream().forEach(s -> sbbids.add(s.getString("id")));
      if (!sbbids.isEmpty()) {
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_qysds_zjgxx", "ewblxh,zjgftsdse,zjgczjzfpsdse",
            new QFilter[]{new QFilter("sbbid", "in", sbbids)});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
          if("1".equals(dynamicObject.getString("ewblxh"))){
            zjgftsdse = zjgftsdse.add(dynamicObject.getBigDecimal("zjgftsdse"));
            zjgczjzfpsdse = zjgczjzfpsdse.add(dynamicObject.getBigDecimal("zjgczjzfpsdse"));
          }
        }
      }
    } else if(skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) > 0) {
      // The day before the period start falls in the same year unless the period starts on the
      // first day of a year; a first period therefore has no predecessor and keeps zeros.
      Date skssqzLast = DateUtils.addDay(skssqq, -1);
      if(DateUtils.getYearOfDate(skssqq) == DateUtils.getYearOfDate(skssqzLast)) {
        String preSbbid = getPrePeriodSbbid(requestModel.getOrgId().toString(), requestModel.getSkssqq(), requestModel.getSkssqz());
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_qysds_fzjgxx", "ewblxh,ljyftsdse,ftybsdse",
            new QFilter[]{new QFilter("sbbid", "=", preSbbid)});
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
          if("1".equals(dynamicObject.getString("ewblxh"))){
            // Each row contributes ljyftsdse plus ftybsdse: row 1 with 100 and 20 adds 120 to
            // zjgftsdse, and row 2 feeds zjgczjzfpsdse the same way.
            zjgftsdse = zjgftsdse
                .add(dynamicObject.getBigDecimal("ljyftsdse").add(dynamicObject.getBigDecimal("ftybsdse")));
          } else if("2".equals(dynamicObject.getString("ewblxh"))){
            zjgczjzfpsdse = zjgczjzfpsdse
                .add(dynamicObject.getBigDecimal("ljyftsdse").add(dynamicObject.getBigDecimal("ftybsdse")));
          }
        }
      }
    }

    // BigDecimal.toString keeps the scale of the summed values; untouched totals print as "0".
    result.put("zjgftsdse", zjgftsdse.toString());
    result.put("zjgczjzfpsdse", zjgczjzfpsdse.toString());
    return result;
  }

  // 获取利润汇总表
  private Map<String, String> getProfitSummary(Map<String, String> param, DeclareRequestModel requestModel) {
    Map<String, String> result = new HashMap<>();
    QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(requestModel.getSkssqq()))
        .and(new QFilter("skssqz", "=", DateUtils.stringToDate(requestModel.getSkssqz())));
    QFilter orgFilter = new QFilter("org", "=", requestModel.getOrgId());
    // Only rows whose start and end match the period exactly are read; each type becomes a key
    // "tccit_profit_summary_" + type, and a repeated type overwrites the earlier value.
    DynamicObjectCollection dynamicObjectCollection =
        QueryServiceHelper.query("tccit_profit_summary", "type,bqlje,bqfse", new QFilter[]{dateFilter, orgFilter});
    if (EmptyCheckUtils.isNotEmpty(dynamicObjectCollection)) {
      for (DynamicObject dynamicObject : dynamicObjectCollection) {
        BigDecimal bqlje = BigDecimal.ZERO;
        // Any value equal to zero is replaced by BigDecimal.ZERO, so "0.00" is stored as "0";
        // other values keep their scale.
        if(BigDecimal.ZERO.compareTo(dynamicObject.getBigDecimal("bqlje")) != 0){
          bqlje = dynamicObject.getBigDecimal("bqlje");
        }
        result.put("tccit_profit_summary_" + dynamicObject.getString("type"), bqlje.toString());
      }
    }
    // A107050上年额
    String preYearsbbid = param.get(PREYEARSBBID);
    // The key kjzyhnddmdse comes from row 8 of the prior-year A107050 table, using the first
    // matching row only, and is left out when there is no prior-year id or no row.
    if(StringUtils.isNotEmpty(preYearsbbid)){
      DynamicObjectCollection doc = QueryServiceHelper.query("tccit_qysds_a107050", "kjzyhnddmdse",
          new QFilter[]{new QFilter("sbbid", "=", preYearsbbid).and(new QFilter("ewblxh", "=", "8"))});
      if(EmptyCheckUtils.isNotEmpty(doc)){
        result.put("kjzyhnddmdse", doc.get(0).getBigDecimal("kjzyhnddmdse").toString());
      }
    }
    return result;
  }

  /**
   * Returns the name of the organization's orgpattern from bos_org, or "" when either the org or
   * its pattern is missing.
   */
  private String getOrgPattern(Long orgId) {
    String orgpatternStr = "";
    DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
    if(Objects.nonNull(org)){
      DynamicObject orgpatternDy = org.getDynamicObject("orgpattern");
      if(Objects.nonNull(orgpatternDy)) {
        orgpatternStr = orgpatternDy.getString("name");
      }
    }
    return orgpatternStr;
  }

  /**
   * 获取税务登记日期的季度
   * @param orgId
   * @param startDate
   * @return
   */
  private String getBusRegistrationQuarter(String orgId, String startDate){
    // Returns "2", "3" or "4" only when registertime falls in the same year as the first four
    // characters of startDate, so startDate must begin with the year. A failed lookup, a null
    // registertime (year 0), another year or any other quarter label gives "1".
    TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgId));
    if(result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())){
      String year = startDate.substring(0, 4);
      DynamicObject dynamicObject = result.getData();
      Date registertime = dynamicObject.getDate("registertime");
      int yearOfDate = registertime == null ? 0 : DateUtils.getYearOfDate(registertime);
      if(yearOfDate == Integer.parseInt(year)){
        String quarter = DateRangeUtils.getQuarter(DateUtils.format(registertime), DateUtils.format(registertime));
        if("quarter2".equals(quarter)){
          return "2";
        }else if("quarter3".equals(quarter)){
          return "3";
        }else if("quarter4".equals(quarter)){
          return "4";
        }else {
          return "1";
        }
      }else {
        return "1";
      }
    }else {
      return "1";
    }
  }
  /**
   * 控股公司/分支机构申报
   * @param orgId
   * @param startDate
   * @param endDate
   * @return
   */
  private String getZjgSbbid(Long orgId, Date startDate, Date endDate){
    DynamicObject orgDeclarePlan = getOrgDeclarePlan(orgId, startDate, endDate);
    // With declaration "3", the group's member row with declaration "2" is found, and that
    // organization's qysdsjb filing for the same period is returned.
    if(orgDeclarePlan != null && "3".equals(orgDeclarePlan.getString("declaration"))){
      long groupId = orgDeclarePlan.getLong("id");
      long zjgOrgid = getGroupZjgOrg(groupId);
      return getZjgDeclareId(zjgOrgid, startDate, endDate);
    }
    return "0";
  }

  /**
   * Matches start and end exactly; returns "0" when no filing exists, including when
   * getGroupZjgOrg returned 0.
   */
  private String getZjgDeclareId(long zjgOrgid, Date startDate, Date endDate){
    QFilter dateFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
    QFilter orgFilter = new QFilter("org", "=", zjgOrgid);
    DynamicObject  objects = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter,typeFilter});
      return Objects.isNull(objects)?"0":objects.getString("id");
  }

  /**
   * Returns the orgid of the group row whose declaration is "2", or 0 when there is none.
   */
  private long getGroupZjgOrg(long groupId){
    QFilter q1 = new QFilter("id", "=", groupId);
    QFilter q2 = new QFilter("orgrow.declaration", "=", "2");
    DynamicObject object  = QueryServiceHelper.queryOne("tctb_org_group_latest", "orgrow.orgid as orgid", new QFilter[]{q1, q2});
    return object == null ? 0L : object.getLong("orgid");
  }

  //获取所属的分支机构信息
  private DynamicObject getFzjgInfos(Long orgid, Date startDate, Date endDate){
    DynamicObject orgDeclarePlan = getOrgDeclarePlan(orgid, startDate, endDate);
    if(orgDeclarePlan != null){
      String declaration = orgDeclarePlan.getString("declaration");
      if("2".equals(declaration)){
        return getBastaxTaxorgInfo(orgid);
      }

      if("3".equals(declaration)){
        String collectorg = orgDeclarePlan.getString("collectorg");
        Long id = StringUtil.isNotEmpty(collectorg) && !"null".equals(collectorg) ?Long.parseLong(collectorg):0L;
        return getBastaxTaxorgInfo(id);
      }
    }
    return null;

  }

  /**
   *
   * 根据机构获取基础资料表bastax_taxorg 纳税人名称，纳税人识别号
   */
  private DynamicObject getBastaxTaxorgInfo(Long orgid) {
    QFilter orgFilter = new QFilter("org", "=", orgid);
    return QueryServiceHelper.queryOne("bastax_taxorg",
        "unifiedsocialcode, taxpayer", new QFilter[]{orgFilter});
  }

  /**
   * Finds an active plan (status "2") for taxtype qysds that contains this organization, took
   * effect on or before startDate, and has no invaliddate or one on or after endDate. The returned
   * object pairs the group id with this organization's row fields.
   */
  public DynamicObject getOrgDeclarePlan(Long orgid, Date startDate, Date endDate){
    QFilter statusFilter = new QFilter("status", "=", "2");
    QFilter q1 = new QFilter("orgrow.orgid", "=", orgid);
    QFilter q2 = new QFilter("taxtype", "=", "qysds");
    QFilter q4 = new QFilter("effectdate", "<=", startDate);
    QFilter q5 = new QFilter("invaliddate", "is null", null)
        .or(new QFilter("invaliddate", ">=", endDate));
    DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest",
        "id,orgrow.orgid as orgid,orgrow.collectorg as collectorg,orgrow.declaration as declaration",
        new QFilter[]{statusFilter, q1, q2, q4, q5});
    return object;
  }

  /**
   * 预缴方式
   *
   * @param type      增值税/企业所得税
    * @param orgId
   * @param startDate
   * @return
   */
  private String getAdvancePayMode(String type, String orgId, String startDate, String endDate) {
    String sbbid = "";
    // Monthly periods look back one month and quarterly periods three; for any other period
    // length, sbbid stays "" and is used in the filter as is.
    String taxLimit = DateUtils.getTaxLimit(DateUtils.stringToDate2(startDate), DateUtils.stringToDate2(endDate));
    //取上属期预缴方式
    if("month".equals(taxLimit)){
       sbbid = YbnsrService.queryYbnsrPre(orgId, type, startDate, endDate, -1);
      }else if("season".equals(taxLimit)){
        sbbid = YbnsrService.queryYbnsrPre(orgId, type, startDate, endDate, -3);
      }
      QFilter sbbidFilter = new QFilter("sbbid", "=", sbbid);
    QFilter rowFilter = new QFilter("ewblxh", "=", "1");
    DynamicObject dynamiczb = QueryServiceHelper.queryOne("tccit_qysds_zb", "advancepaymode", new QFilter[]{rowFilter, sbbidFilter});
    // Only row 1 of tccit_qysds_zb is read, and "1" is the default when no row matches.
    return dynamiczb != null ? dynamiczb.getString("advancepaymode") : "1";
  }

  //获取上期申报表id，跨年度时为空
  private String getPrePeriodSbbid(String orgId, String startDate, String endDate) {
    // A period starting on the first day of its year has no earlier period in the same year, so ""
    // is returned.
    if(Objects.equals(startDate, DateUtils.format(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(startDate))))){
      return "";
    }
    //取上属期数据
    List<Date> dateList = DateUtils.getPreDate(DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
    // getPreDate supplies the previous period's start at index 0 and its end at index 1; the
    // filing must match both exactly.
    QFilter dateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(0)))).and(new QFilter("skssqz", "=", DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
    QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter,typeFilter});
    if (CollectionUtils.isEmpty(objects)) {
      return "";
    }
    // When several filings match, the first one returned is used.
    return objects.get(0).getString("id");
  }

  //获取上一季度id，跨年度时为空
  private String getPreQuarterSbbid(String orgId, String startDate, String endDate){
    // Steps back three months to that month's last day, so a period ending in the sixth month
    // looks for a filing ending on the last day of the third month.
    Date lastDateEnd = DateUtils.addMonthForLastDate(DateUtils.stringToDate(endDate), -3);
    /**
     * 月末日期已经是当月的最后一天了，这里再手动修改一下时分秒，否则在比较日期时会有比较上的问题，导致获取不到数据
     */
    Calendar calendar = Calendar.getInstance();
    calendar.setTime(lastDateEnd);
    calendar.set(Calendar.HOUR_OF_DAY, 0);
    calendar.set(Calendar.MINUTE, 0);
    calendar.set(Calendar.SECOND, 0);
    calendar.set(Calendar.MILLISECOND, 0);
    lastDateEnd = calendar.getTime();
    // A period ending in the third month looks back into the previous year, so "" is returned.
    if (DateUtils.getYearOfDate(DateUtils.stringToDate(endDate)) != DateUtils.getYearOfDate(lastDateEnd)) {
      return "";
    }
    // Only the end date is matched, so any qysdsjb filing ending that day qualifies, whatever its
    // start.
    QFilter dateFilter = new QFilter("skssqz", "=", lastDateEnd);
    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
    QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter,typeFilter});
    if (CollectionUtils.isEmpty(objects)) {
      return "";
    }
    return objects.get(0).getString("id");
  }

  private String getIsFangdichanCompany(DynamicObject taxMain){
    // The number is read as an int, so a null taxMain or a failed read gives 0, and the result is
    // "false".
    String isfangdichan = String.valueOf(getNumberByName(taxMain, "codeandname.number"));
    if(isfangdichan.startsWith("70")){
      return Boolean.TRUE.toString();
    }
    return Boolean.FALSE.toString();
  }

  /**
   * Returns 0 for a null taxMain; if getInt throws, the error is logged and 0 is returned.
   */
  private int getNumberByName(DynamicObject taxMain, String column) {
    int number = 0;
    if (taxMain == null) return number;
    try {
      number = taxMain.getInt(column);
    } catch (Exception e) {
      logger.error("getNumberByName异常", e);
    }
    return number;
  }

  /**
   * 深圳下是否有分支机构
   * @param orgId
   * @return
   */
  private Boolean isSzHasGroup(Long orgId){
    TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
    if(taxResult.isSuccess() && taxResult.getData() != null){
      DynamicObject taxMain = taxResult.getData();
      // A registeraddress of 0 means no address is set, and the method returns false.
      long registeraddress = taxMain.getLong("registeraddress");
      if(registeraddress != 0){
        DynamicObject object = BusinessDataServiceHelper.loadSingle(registeraddress, "bd_admindivision");
        if(object != null){
          String longnumber = object.getString("longnumber");
          // Splits longnumber on dots and takes the second segment, so "a.b.c" looks up division
          // number "b"; the result is true only if that division's simplespell is "SZS".
          String[] split = longnumber.split("\\.");
          if(split.length > 1){
            String level2Number = split[1];
            DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,name,simplespell", new QFilter[]{new QFilter("number", "=", level2Number)});
            return level2 != null && "SZS".equals(level2.getString("simplespell"));
          }
        }
      }
    }
    return Boolean.FALSE;
  }

  /**
   * True when a tccit_apportion_summary record has both org and taxorg equal to orgid and lies
   * within the period: its start is on or after skssqq and its end on or before skssqz.
   */
  private boolean isParticipation(Long orgid, Date skssqq,  Date skssqz) {
    //税款所属期间 期间标识
    QFilter filter = QFilter.of("org.id = ? and skssqq >= ? and skssqz <= ? and taxorg.id = ?", orgid, skssqq, skssqz, orgid);
    DynamicObject rate = QueryServiceHelper.queryOne("tccit_apportion_summary", "id", new QFilter[]{filter});
    if(rate != null){
      return true;
    }
    return false;
  }
}
