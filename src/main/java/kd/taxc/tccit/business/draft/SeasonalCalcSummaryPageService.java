/*
 * Computes the rows of a quarterly corporate income tax prepayment summary and writes selected
 * results back to the draft bill. Row values come from three calculators: getSumAmount for the
 * general levy form, hdzsCalc for the verified levy form and branchCalc for the branch form. Each
 * calculator pulls amounts from profit, deduction, policy, apportionment and filed-return tables
 * and stores the rounded figure in dataMap under a "row&column" key. Later rows reach earlier ones
 * through getOrElseCalc, so one instance works as a per-calculation cache; figures cached for one
 * organization or period would be returned again for another. Dynamic sub-rows must be registered
 * through recordDynamicRows before their parent row is computed, and updateSeasonalDraftData
 * copies finished amounts into the draft's entry row.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.taxc.tccit.extpoint.ISeasonalCalcSummaryPageExtService;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.extpoint.impl.DefaultSeasonCalcSummaryPageImpl;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.DraftEntityUtils;

import org.apache.commons.lang3.StringUtils;

import static java.math.BigDecimal.ZERO;

/**
 * Table names for every query come from the DraftTypeObjectVo resolved from customParams, so the
 * same code serves each draft purpose with its own set of entities.
 */
public class SeasonalCalcSummaryPageService implements IDraftTypeObserver {
    private static final Log LOGGER = LogFactory.getLog(SeasonalCalcSummaryPageService.class);
    /**
     * Column and entity names shared by the row calculators; ITEM_NO and SUM_AMOUNT are also used
     * as the cache column when rows are keyed by item number.
     */
    private static final String ITEM_NO = "itemno";
    private static final String SUM_AMOUNT = "sumamount";
    /**
     * Key under which a computed small-enterprise flag is written into customParams as "true" or
     * "false", so a later row in the same calculation can read it back.
     */
    private static final String IS_SMALL_TYPE = "matchsmall";
    private static final String SBBID = "sbbid";
    private static final String EWBLXH = "ewblxh";
    private static final String TCCIT_QYSDS_JDTBXX = "tccit_qysds_jdtbxx";
    /**
     * The five sub-rows whose sum forms row 12; their values are read from the tax-relief middle
     * table rather than computed directly.
     */
    private static final ArrayList<String> SPECIAL_EXTENDS = Lists.newArrayList("12(1)", "12(2)", "12(3)", "12(4)", "12(5)");
    /**
     * Values of the "type" column in the calc detail entity, also compared against the business
     * type code from getBusinesstype.
     */
    public static final String TYPE_HEAD = "1";
    public static final String TYPE_BRANCH = "2";


    /**
     * Cache of computed amounts keyed by getKey, for example "9&sumamount"; a present key marks
     * the row as computed even when its stored value is null, and entries live as long as this
     * instance.
     */
    private final Map<String, BigDecimal> dataMap = new HashMap<>();

    /**
     * Maps a placeholder item such as "6a(X)", "7(X)" or "3.X" to the concrete row codes
     * registered for it; a placeholder with no entry yields a null list, which getSumCurYearAmount
     * treats as zero.
     */
    private final Map<String, List<String>> dynamicItemTypeMap = new HashMap<>(32);




    /**
     * Returns the live map rather than a copy, so a caller that edits it changes which sub-rows
     * later sums include.
     */
    public Map<String, List<String>> getDynamicItemTypeMap() {
        return dynamicItemTypeMap;
    }

    /**
     * Maps the declare type on the seasonal policy to a business type code. Types 100, 220 and 230
     * give "1"; 210 gives "1" when DeclareCompanyTypeService reports a small type and "2"
     * otherwise; 311 gives "3"; any other type or a missing policy gives "". orgId must parse as a
     * long and the dates must be in the string form DateUtils.stringToDate accepts.
     */
    public String getBusinesstype(String orgId, String startDate, String endDate, String draftpurpose) {
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(orgId),
                DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate),draftpurpose);
        if (policy == null){
            return "";
        }
        String declareCompanyType = policy.getString("declaretype");
        if ("100".equals(declareCompanyType) || "220".equals(declareCompanyType) || "230".equals(declareCompanyType)) {
            return "1";
        } else if ("210".equals(declareCompanyType)) {
            Boolean smallType = DeclareCompanyTypeService.isSmallType(orgId, startDate, endDate, false);
            return smallType ? "1" : "2";
        } else if ("311".equals(declareCompanyType)) {
            return "3";
        }

        return "";
    }

    /**
     * Looks up the calc-detail row whose itemno equals row and copies its sumamount into the entry
     * field bqybtse, using zero when no row matches. For the tccit_sjjt_list entity the same value
     * also goes onto the header field jtynsesum.
     */
    private void setJtynse(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, DynamicObject sub, String row, String entity) {
        Optional<DynamicObject> rowOptional = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals(row)).findFirst();
        BigDecimal sumAmount = BigDecimal.ZERO;
        if (rowOptional.isPresent()) {
            DynamicObject rowDyo = rowOptional.get();
            sumAmount = rowDyo.getBigDecimal(SUM_AMOUNT);
        }
        sub.set("bqybtse", sumAmount);
        if ("tccit_sjjt_list".equals(entity)) {
            dynamicObject.set("jtynsesum", sumAmount);
        }
    }

    /**
     * Same first-match lookup as setJtynse, but writes the found sumamount, or zero, only into the
     * entry field named by fieldName.
     */
    private void setFieldValueByRow(DynamicObject dynamicObject, DynamicObjectCollection entryEntity, DynamicObject sub, String row, String entity,String fieldName) {
        Optional<DynamicObject> rowOptional = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals(row)).findFirst();
        BigDecimal sumAmount = BigDecimal.ZERO;
        if (rowOptional.isPresent()) {
            DynamicObject rowDyo = rowOptional.get();
            sumAmount = rowDyo.getBigDecimal(SUM_AMOUNT);
        }
        sub.set(fieldName, sumAmount);
    }

    /**
     * Copies the computed summary into the existing draft bill for the organization and period;
     * when no draft_qysdsjb bill exists nothing is read or saved. The calc-detail rows are read by
     * exact period and type, the item numbers used depend on levy type and layout, and the single
     * entry row of the bill receives the results before the whole bill is saved.
     */
    public void updateSeasonalDraftData(Long orgid, Date skssqq, Date skssqz, Map<String, Object> customParams) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        // Missing draft purpose defaults to "nssb" and missing levy type to "czzs", the general
        // levy path.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        String levytype = (String) customParams.getOrDefault("levytype", "czzs");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        String entity = DraftEntityUtils.getEntityByDraftPurpose((String) customParams.get("draftpurpose"));

        DynamicObject bill = StatusUtils.queryOne("draft_qysdsjb", String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz),draftpurpose);
        if (bill != null) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(bill.get("id"), entity);
            // The string forms of org and period from customParams drive the business type lookup,
            // while the Date arguments drive the queries, so both must describe the same
            // organization and period.
            String orgId = (String) customParams.get("orgid");
            String startdate = (String) customParams.get("skssqq");
            String enddate = (String) customParams.get("skssqz");

            String businesstype = this.getBusinesstype(orgId, startdate, enddate, draftpurpose);
            QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
            // Business types "1" and "2" both read TYPE_HEAD detail rows; type "3" or an empty
            // type reads TYPE_BRANCH rows.
            QFilter typeFilter = new QFilter("type", QCP.equals, Lists.newArrayList(TYPE_HEAD,TYPE_BRANCH).contains(businesstype) ? TYPE_HEAD : TYPE_BRANCH);
            DynamicObjectCollection entryEntity = QueryServiceHelper.query(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), " * ", new QFilter[]{orgFilter, dateFilter, typeFilter});
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            DynamicObject sub;
            // A bill without entry rows gets one added, so exactly one row, the first, always
            // receives the results.
            if(CollectionUtils.isEmpty(entryentity)){
                sub = entryentity.addNew();
            }else {
                sub = entryentity.get(0);
            }
            // A single space is written when there are no detail rows, so the field is never left
            // at its previous value.
            String isxxwlqy = " ";
            String smallType = " ";
            // Only the first detail row's flags are used; issmall true becomes "1", false becomes
            // "2", and smalltype is kept for the newer layout.
            if (!CollectionUtils.isEmpty(entryEntity)) {
                DynamicObject first = entryEntity.get(0);
                Boolean isSmall = first.getBoolean("issmall");
                smallType = first.getString("smalltype");
                isxxwlqy = isSmall ? "1" : "2";
            }
            // Verified levy reads tax payable from row 14 and, for the tccit_sjjt_list entity,
            // prepaid tax from row 11.
            if ("hdzs".equals(levytype)){
                setJtynse(dynamicObject, entryEntity, sub, "14", entity);
                if ("tccit_sjjt_list".equals(entity)){
                    setFieldValueByRow(dynamicObject,entryEntity,sub,"11",entity,"bqyjtsdse");
                }
            } else {
                // The newer layout applies only to the general levy when the period ends on or
                // after a fixed cutoff date. Item numbers then shift, 22 to 41, 15 to 32 and 3 to
                // 18, and isxxwlqy takes the smalltype text instead of "1" or "2".
                boolean isNewDraftDate = "czzs".equals(levytype) && DateUtils.stringToDate2("2025-09-30").compareTo(skssqz)<=0;
                String jtynseRowItem = "22";
                String bqyjtsdseRowItem = "15";
                String profitRowItem = "3";
                if (isNewDraftDate){
                    jtynseRowItem = "41";
                    bqyjtsdseRowItem = "32";
                    profitRowItem = "18";
                    isxxwlqy = smallType;
                }
                setJtynse(dynamicObject, entryEntity, sub, jtynseRowItem, entity);
                if ("tccit_sjjt_list".equals(entity)) {
                    setFieldValueByRow(dynamicObject,entryEntity,sub,bqyjtsdseRowItem,entity,"bqyjtsdse");
                }
                // Profit amount is filled only for business types "1" and "2"; for other types the
                // field keeps whatever the entry row already held.
                if (TYPE_HEAD.equals(businesstype) || TYPE_BRANCH.equals(businesstype)){
                    // An effectively final copy is needed because profitRowItem is reassigned
                    // above and the lambda below cannot capture it.
                    String profitRow = profitRowItem;
                    BigDecimal profitamount = entryEntity.stream().filter(s -> s.getString(ITEM_NO).equals(profitRow)).map(s -> s.getBigDecimal(SUM_AMOUNT)).findFirst().orElseGet(() -> ZERO);
                    sub.set("profitamount", profitamount);
                }
            }
            sub.set("isxxwlqy",isxxwlqy);
            // Saving the loaded bill writes header and entry changes together.
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        }
    }

    /**
     * Returns the id of the first tcvat_nsrxx return matching the filters, or an empty string when
     * none matches.
     */
    private String getSbbid(QFilter[] qFilterArr) {
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ", qFilterArr);
        if (null != temp && temp.size() > 0) {
            return temp.get(0).getString("id");
        }
        return "";
    }

    /**
     * Reads the aliased aggregate column from the first row of the query, falling back to zero
     * when the query returns nothing.
     */
    private BigDecimal getSum(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
        BigDecimal result = query == null || query.size() == 0 ? ZERO : query.get(0).getBigDecimal(alias);
        return result;
    }

    /**
     * Finds the filed return for the given filters and sums one column of its quarterly fill-in
     * rows whose ewblxh is in ewblxhsList. Flag "people" sums cyrs; any other flag sums zcze,
     * giving for example "sum(zcze) as zcze" read back under alias zcze.
     */
    private BigDecimal getAvg(QFilter[] qFilters, String flag, List<String> ewblxhsList) {
        QFilter sbbIdFilter = new QFilter(SBBID, QCP.equals, getSbbid(qFilters));
        QFilter itemFilter = new QFilter(EWBLXH, QCP.in, ewblxhsList);
        String field = flag.equals("people") ? "cyrs" : "zcze";
        return this.getSum(TCCIT_QYSDS_JDTBXX, "sum(" + field + ") as " + field, new QFilter[]{sbbIdFilter, itemFilter}, field);
    }

    /**
     * Gives the current quarter's contribution to an average. For "people" it adds the start and
     * end headcounts on the seasonal policy, or zero without a policy; for "assets" it adds
     * bjamount over all asset summary rows of the period, or zero when none exist; any other flag
     * gives zero.
     */
    private BigDecimal getCurrentAvg(String orgid, String skssqq, String skssqz, String flag, Map<String, Object> customParams) {
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        if (flag.equals("people")) {
            DynamicObject dynamicObject = SeasonalPolicyService.getPolicy(Long.valueOf(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), (String) customParams.getOrDefault("draftpurpose", "nssb"));
            BigDecimal result = ZERO;
            if (dynamicObject == null){
                return result;
            }
            result = dynamicObject.getBigDecimal("sospersonnum").add(dynamicObject.getBigDecimal("eospersonnum"));
            return result;

        } else if (flag.equals("assets")) {
            QFilter q1 = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(skssqq));
            QFilter q2 = new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(skssqz));
            QFilter q3 = new QFilter("org", QCP.equals, Long.valueOf(orgid));
            DynamicObjectCollection assetsSummary = QueryServiceHelper.query(draftTypeObjectVo.getYjAssets().getNumber(), "bqamount,bjamount", new QFilter[]{q1, q2, q3});
            BigDecimal result = ZERO;
            if (CollectionUtils.isEmpty(assetsSummary)) {
                return result;
            }
            result = assetsSummary.stream().map(s -> s.getBigDecimal("bjamount")).reduce(ZERO, BigDecimal::add);
            return result;
        }

        return ZERO;
    }

    /**
     * Averages people or assets over the year up to the current quarter, rounded to 2 places
     * HALF_UP. Filed figures for earlier quarters come from getAvg and are added to the current
     * figure; each quarter contributes two values, so the divisor is twice the number of quarters
     * counted from January or from the registration quarter, whichever is later. Example: quarter
     * 2 with filed rows summing to 50 and a current 60 gives (50 + 60) / 4 = 27.50. A quarter
     * string other than quarter1 to quarter4 gives zero.
     */
    public BigDecimal initAvg(String orgid, String skssqq, String skssqz, String flag, Map<String, Object> customParams) {
        BigDecimal result = ZERO;
        String quarter = DateRangeUtils.getQuarter(skssqq, skssqz);
        BigDecimal currentAvg = this.getCurrentAvg(orgid, skssqq, skssqz, flag, customParams);
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.valueOf(orgid));
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        // skssqq must start with a four-digit year, because the year is taken from its first four
        // characters.
        String year = skssqq.substring(0, 4);
        String busRegistrationQuarter = this.getBusRegistrationQuarter(orgid, year);
        if ("quarter1".equals(quarter)) {
            // The first quarter has no earlier filed data, so only the current start and end
            // values are averaged, for example 60 / 2 = 30.00.
            result = currentAvg.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
        } else if ("quarter2".equals(quarter)) {
            BigDecimal sbbAvg = ZERO;
            BigDecimal divide = new BigDecimal("4");
            // Registered in the current quarter means no earlier quarter counts, so the current
            // two values are averaged alone.
            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            } else {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        } else if ("quarter3".equals(quarter)) {
            BigDecimal sbbAvg = ZERO;
            BigDecimal divide = new BigDecimal("6");

            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            } else if ("quarter2".equals(busRegistrationQuarter)) {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            } else {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        } else if ("quarter4".equals(quarter)) {
            BigDecimal sbbAvg = ZERO;
            BigDecimal divide = new BigDecimal("8");
            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            } else if ("quarter3".equals(busRegistrationQuarter)) {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            } else if ("quarter2".equals(busRegistrationQuarter)) {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("6");
            } else {
                sbbAvg = this.getAvg(new QFilter[]{orgFilter, DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        }
        return result;
    }

    /**
     * Returns the quarter name of the organization's registration date only when that date falls
     * in the given year; otherwise, or when the main data lookup fails, it returns "". A null
     * registration time maps to year 0, which never matches.
     */
    private String getBusRegistrationQuarter(String orgid, String year) {
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Date registertime = result.getData().getDate("registertime");
            int yearOfDate = registertime == null ? 0 : DateUtils.getYearOfDate(registertime);
            if (yearOfDate == Integer.parseInt(year)) {
                return DateRangeUtils.getQuarter(DateUtils.format(registertime), DateUtils.format(registertime));
            }
        } else {
            // The lookup failure is logged at info level with the message from TaxResult, and the
            // method goes on to return "".
            LOGGER.info("获取企业登记时间失败，失败原因：" + result.getMessage());
        }
        return "";
    }

    /**
     * Reads bqlje from the single profit summary row matching the period and the given type
     * filter, or zero when there is none.
     */
    private BigDecimal getProfitSummary(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter, DraftTypeObjectVo draftTypeObjectVo) {
        DynamicObject dynamicObjects  = QueryServiceHelper.queryOne(draftTypeObjectVo.getYjProfits().getNumber(), "id,type,bqfse,bqlje",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter});
        return dynamicObjects == null ? ZERO : dynamicObjects.getBigDecimal("bqlje");
    }

    /**
     * Sums the cached values of the given sub-rows, first computing any that are not yet cached; a
     * null or empty list gives zero.
     */
    private BigDecimal getSumCurYearAmount(List<String> rows, String columnType, Long orgid, Date skssqq, Date skssqz, String businesstype, Map<String, Object> customParams) {
        if (CollectionUtils.isEmpty(rows)) {
            return ZERO;
        }
        // calculates every row first so that dataMap holds all of them
        rows.stream().map(rowType -> this.getOrElseCalc(rowType, columnType, orgid, skssqq, skssqz, businesstype, customParams)).reduce(ZERO, BigDecimal::add);
        // The total is read back from dataMap after the first pass, so every listed row has been
        // computed and cached before being added.
        return rows.stream().map(s -> dataMap.getOrDefault(this.getKey(s, columnType), ZERO)).reduce(ZERO, BigDecimal::add);

    }

    /**
     * Builds the cache key, for example row "6a" and column "sumamount" become "6a&sumamount".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    /**
     * Stores an amount under its row and column key and returns the stored value. Every row except
     * "10" is rounded to 2 places HALF_UP, so 1234.565 becomes 1234.57, while row 10 keeps its
     * scale, so a rate of 0.25 or a four-place figure is stored as is. A null amount is stored as
     * null.
     */
    public BigDecimal putDataMap(String rowType, String columnType, BigDecimal amount) {
        if (!"10".equals(rowType) && amount != null) {
            amount = amount.setScale(2, BigDecimal.ROUND_HALF_UP);
        }
        dataMap.put(getKey(rowType, columnType), amount);
        return amount;
    }

    /**
     * Returns the cached value when the key is present, even if its value is null; otherwise it
     * always delegates to getSumAmount. Rows that hdzsCalc or branchCalc read through this method
     * therefore have to be computed by those calculators first, or the general levy formula for
     * that row number is used.
     */
    private BigDecimal getOrElseCalc(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz, String businesstype, Map<String, Object> customParams) {
        if (dataMap.get(this.getKey(rowType, columnType)) == null && !dataMap.containsKey(this.getKey(rowType, columnType))) {
            return this.getSumAmount(rowType, columnType, orgid, skssqq, skssqz, businesstype, customParams);
        }
        return dataMap.get(this.getKey(rowType, columnType));
    }

    /**
     * Loads the single calc-detail row of the given type that matches the organization, exact
     * period and the item filter passed as typeFilter; returns null when none matches.
     */
    private DynamicObject getSeasonalCalcDet(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, QFilter typeFilter, String type, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("type", QCP.equals, type);
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), "id,itemno,itemtype,sumamount",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter, filter});
        return dynamicObjects;
    }

    /**
     * Writes a new sumamount onto the matching calc-detail row, persists it, and refreshes the
     * cache under itemNo and the sumamount column; when no row matches, neither the table nor the
     * cache changes.
     */
    public void updateData(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter, String itemNo, BigDecimal amount, String type, DraftTypeObjectVo draftTypeObjectVo) {
        DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, itemNo), type, draftTypeObjectVo);
        if (object != null) {
            object.set(SUM_AMOUNT, amount);
            SaveServiceHelper.update(object);
            putDataMap(itemNo, SUM_AMOUNT, amount);
        }
    }

    /**
     * Returns the apportion rate of the first row for the period with year 0 and a taxorgname
     * matching the localized pattern, scaled to 10 places HALF_UP; zero when no row matches.
     */
    private BigDecimal getApportionSummary(Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal result = ZERO;
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter yearFilter = new QFilter("year", QCP.equals, 0);
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq );
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz );
        QFilter taxorgnameFilter = new QFilter("taxorgname", QCP.like, ResManager.loadKDString("%独立生产%", "SeasonalCalcSummaryPageService_0", "taxc-tccit", new Object[0]));
        QFilter[] filter = {orgFilter, yearFilter, startFilter, endFilter, taxorgnameFilter};
        DynamicObject[] summaries = BusinessDataServiceHelper.load(draftTypeObjectVo.getApportion().getNumber(), "id,taxorg,taxorgname,taxorgname1,rate", filter);
        if(summaries != null && summaries.length > 0){
            result = summaries[0].getBigDecimal("rate");
            result = result.setScale(10, BigDecimal.ROUND_HALF_UP);
        }
        return result;

    }

    /**
     * Walks parent links up the industry code tree and returns the number of the topmost ancestor,
     * the node whose parent is 0. A child two levels below a top node numbered "C" therefore
     * returns "C", which getDecuctionTotal compares against.
     */
    private String getIndustry(Long fid) {
        DynamicObject industryChild = QueryServiceHelper.queryOne("tpo_tcvat_industrycode", "number,parent", new QFilter[]{new QFilter("id", "=", fid)});
        String number = "";
        if (industryChild.getLong("parent") != 0) {
            number = getIndustry(industryChild.getLong("parent"));
        }

        if (StringUtils.isEmpty(number)) {
            return industryChild.getString("number");
        } else {
            return number;
        }
    }

    /**
     * Replaces the middle-table row for one deduction rule. Rows with the same ruleid are deleted
     * first, then the remaining type "1" or "2" rows with serial numbers 1 to 5 or 21 to 25 are
     * counted to pick the next serial number for the new type "1" row.
     */
    private void saveDataToMidForm(Long orgid, Date skssqq, Date skssqz, String itemName, Long item, String deductiontype, BigDecimal nontaxtotal, DraftTypeObjectVo draftTypeObjectVo){
        String table = draftTypeObjectVo.getNontaxSummaryM().getNumber();
        DeleteServiceHelper.delete(table, new QFilter[]{
                new QFilter("org", QCP.equals, orgid),
                new QFilter("skssqq", QCP.equals, skssqq),
                new QFilter("skssqz", QCP.equals, skssqz),
                new QFilter("ruleid", QCP.equals, Long.parseLong(deductiontype))});
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(table, "*", new QFilter[]{
                new QFilter("org", QCP.equals, orgid),
                new QFilter("skssqq", QCP.equals, skssqq),
                new QFilter("skssqz", QCP.equals, skssqz),
                new QFilter("type", QCP.in, new String[]{"1", "2"}),
                new QFilter("serialno", QCP.in, new String[]{"1", "2", "3", "4", "5", "21", "22", "23", "24", "25"})
        });

        DynamicObject summary = new DynamicObject(EntityMetadataCache.getDataEntityType(table));
        summary.set("org", orgid);
        summary.set("type", "1");
        summary.set("skssqq", skssqq);
        summary.set("skssqz", skssqz);
        summary.set("rulename", itemName);
        summary.set("discounttype", deductiontype);
        summary.set("ruleid", deductiontype);
        summary.set("nontaxtotal", nontaxtotal);
        summary.set("item", item);
        // Serial numbers fill 1 to 5 first and then continue at 21: two existing rows give 3, five
        // give 21, seven give 23.
        int size = dynamicObjects.size();
        if (dynamicObjects.size() < 5) {
            summary.set("serialno", size + 1);
        } else {
            summary.set("serialno", size + 16);
        }
        SaveServiceHelper.save(new DynamicObject[]{summary});
    }

    /**
     * Returns the annual R&D extra deduction total for one deduction type and records it as a
     * middle-table row. The rule name and item id depend on the deduction type and, for types 1
     * and 3, on whether the industry is "C" with ismanufacturerate "1"; no matching deduction
     * record gives zero and writes nothing.
     */
    private BigDecimal getDecuctionTotal(Long orgid, Date skssqq, Date skssqz, String declaretype, String deductiontype,Map<String, Object> customParams) {

        Date firstDateOfYearStart = DateUtils.getFirstDateOfYear(skssqq);
        Date firstDateOfYearEnd = DateUtils.getFirstDateOfYear(skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        // Both year filters must match the same record, so skssqq and skssqz have to fall in the
        // same calendar year for a row to be found.
        DynamicObject moneyObject = QueryServiceHelper.queryOne("tccit_develop_jjkc", "bndyffyjjkcze,ismanufacturerate",
                new QFilter[]{new QFilter("org", QCP.equals, orgid),
                        new QFilter("year", QCP.equals, firstDateOfYearStart),
                        new QFilter("year", QCP.equals, firstDateOfYearEnd),
                        new QFilter("declaretype", QCP.equals, declaretype),
                        new QFilter("deductiontype", QCP.equals, deductiontype)
                });
        if(moneyObject == null){
            return ZERO;
        }
        // The industry stays "" when the main data lookup fails, which selects the
        // non-manufacturing variant for types 1 and 3.
        String industry = "";
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Long codeandname = result.getData().getLong("codeandname.id");
            industry = getIndustry(codeandname);
        }
        String ismanufacturerate = moneyObject.getString("ismanufacturerate");
        String itemName = "";
        Long item = 0L;
        if ("1".equals(deductiontype)) {
            if ("C".equals(industry) && "1".equals(ismanufacturerate)) {
                itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（制造业按 100%加计 扣除）", "SeasonalCalcSummaryPageService_1", "taxc-tccit", new Object[0]);
                item = 1315279067611882497L;
            } else {
                itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（非制造业按 75%加 计扣除）", "SeasonalCalcSummaryPageService_2", "taxc-tccit", new Object[0]);
                item = 1315279067611882498L;
            }
        }
        if ("2".equals(deductiontype)) {
            itemName = ResManager.loadKDString("企业开发新技术、新产品、新工艺发生的研究开发费用加计扣除（科技型中小企业按100%加计扣除）", "SeasonalCalcSummaryPageService_3", "taxc-tccit", new Object[0]);
            item = 1554965487501560832L;
        }

        if ("3".equals(deductiontype)) {
            if ("C".equals(industry) && "1".equals(ismanufacturerate)) {
                itemName = ResManager.loadKDString("企业为获得创新性、创意性、突破性的产品进行创意设计活动发生的相关费用加计扣 除（制造业按 100%加计扣除）", "SeasonalCalcSummaryPageService_4", "taxc-tccit", new Object[0]);
                item = 1315279067611882499L;
            } else {
                itemName = ResManager.loadKDString("企业为获得创新性、创意性、突破性的产品进行创意设计活动发生的相关费用加计扣 除（非制造业按 75%加计扣除）", "SeasonalCalcSummaryPageService_5", "taxc-tccit", new Object[0]);
                item = 1315279067611882500L;
            }
        }
        // For a deduction type other than 1, 2 or 3 the middle row is still written, with an empty
        // name and item 0.
        saveDataToMidForm(orgid, skssqq, skssqz, itemName, item, deductiontype, moneyObject.getBigDecimal("bndyffyjjkcze"), draftTypeObjectVo);
        return moneyObject.getBigDecimal("bndyffyjjkcze");
    }

    /**
     * Reads the aliased column from the single matching row, or zero when none matches.
     */
    private BigDecimal getOne(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObject object = QueryServiceHelper.queryOne(entityName, selectFields, filters);
        BigDecimal result = object != null ? object.getBigDecimal(alias) : ZERO;
        return result;
    }

    /**
     * Reads the assist parameter for the calendar year containing the given date and parses its
     * first value as a decimal; no value gives zero, and a non-numeric value makes the constructor
     * throw.
     */
    private BigDecimal getRate(String orgId, String code, Date year){
        String firstDateOfYear = DateUtils.format(DateUtils.getFirstDateOfYear(year));
        String lastDateOfYear = DateUtils.format(DateUtils.getLastDateOfYear(year));
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId, firstDateOfYear, lastDateOfYear);
        return CollectionUtils.isEmpty(deductionRateList)?BigDecimal.ZERO: new BigDecimal(deductionRateList.get(0));
    }


    /**
     * Sums fsjybsdse across the filed returns of every organization collected under orgid's group
     * as of enddate. The date, type and pay status filters select the returns; an empty group, no
     * returns or no return rows each give zero.
     */
    private BigDecimal getSumFz24(Long orgid, QFilter dateFilter, QFilter typeFilter, QFilter paystatusFilter,String enddate){
        DynamicObjectCollection collection = OrgGroupService.queryOrgGroupDetailForCollectedOrg("qysds", String.valueOf(orgid),enddate);
        if(collection == null || collection.isEmpty()){
            return ZERO;
        }
        List<Long> fzOrgIds = collection.stream().map(s -> s.getLong("orgid")).collect(Collectors.toList());
        QFilter orgFilter = new QFilter("org", QCP.in, fzOrgIds);
        DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
        if(CollectionUtils.isEmpty(objects)){
            return ZERO;
        }
        QFilter sbbidFilter = new QFilter(SBBID, QCP.in, objects.stream().map(s -> s.getString("id")).collect(Collectors.toList()));
        DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb", "sjyyjsdse,ybtsdse,fsjybsdse", new QFilter[]{sbbidFilter});
        if(CollectionUtils.isEmpty(results)){
            return ZERO;
        }
        return results.stream().map(s -> s.getBigDecimal("fsjybsdse")).reduce(ZERO, BigDecimal::add);
    }

    /**
     * Reads the named ratio field, such as zjgftbl or czjzfpbl, from the seasonal policy for the
     * period; zero when there is no policy.
     */
    private BigDecimal getFpbl(Long orgid, Date skssqq, Date skssqz, String field,Map<String, Object> customParams){
        DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz,(String) customParams.getOrDefault("draftpurpose", "nssb"));
        return policy != null ? policy.getBigDecimal(field) : BigDecimal.ZERO;
    }

    /**
     * Finds the relief middle-table row for a sub-row code, taking the item number from the fourth
     * character: "12(3)" gives substring "3", so itemno "3" is matched. Codes must be at least
     * four characters with a digit there, or parsing throws. Returns null when no row matches.
     */
    public DynamicObject findMiddApitude(String itemType, Long orgid, Date skssqq, Date skssqz, String entityName){
        QFilter typeFilter = new QFilter(ITEM_NO, QCP.equals, String.valueOf(Integer.parseInt(itemType.substring(3, 4))));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        DynamicObject genericObject = QueryServiceHelper.queryOne(entityName, "itemname,sumamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter});
        return genericObject;
    }

    /**
     * Decides the small-enterprise flag. People are averaged and rounded to whole persons, assets
     * are averaged and scaled by 10000, and the result is true only when a policy exists with
     * illegal false, people are at most 300, assets at most 50,000,000 and the row amount at most
     * 3,000,000. Example: 280.4 people becomes 280, assets 4,800.00 become 48,000,000, and an
     * amount of 2,500,000 gives true.
     */
    private Boolean initSmallType(String orgid, String skssqq, String skssqz, BigDecimal row9, Map<String, Object> customParams){
        BigDecimal people = initAvg(orgid, skssqq, skssqz, "people",customParams).setScale(0, BigDecimal.ROUND_HALF_UP);
        BigDecimal assets = initAvg(orgid, skssqq, skssqz, "assets",customParams).multiply(new BigDecimal("10000"));
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(orgid), DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), (String) customParams.getOrDefault("draftpurpose", "nssb"));
        boolean isNotLimit = policy != null && Boolean.FALSE.equals(policy.getBoolean("illegal"));
        Boolean matchSmallType = isNotLimit && (people.compareTo(new BigDecimal("300")) <= 0 && assets.compareTo(new BigDecimal("50000000")) <=0 && row9.compareTo(new BigDecimal("3000000")) <= 0);
        return matchSmallType;
    }

    /**
     * Returns the other-deductions record for the organization, the fixed project and the calendar
     * year of skssqq, exposing entryentity.jmbl; null when none matches.
     */
    public DynamicObject getRate(Long orgid, Date skssqq){
        QFilter orgFilter = new QFilter("org",QCP.equals,orgid);
        QFilter typeFilter = new QFilter("entryentity.project",QCP.equals, 1117362391177236484L);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
        QFilter yearFilter = new QFilter("year",QCP.large_equals,firstDateOfYear).and(new QFilter("year",QCP.less_equals, lastDateOfYear));
        DynamicObject dyo = QueryServiceHelper.queryOne("tccit_other_deductions","entryentity.jmbl", new QFilter[]{orgFilter, typeFilter, yearFilter});
        return dyo;
    }
    /**
     * Computes one general levy row, caches it with putDataMap and returns it; dependent rows
     * reach their inputs through getOrElseCalc. Rows with no branch, and branches that find no
     * data (row 5 without a zero-rating row, row 14 without a detail row, and "12(X)"), fall
     * through to an uncached zero, so they are recomputed on the next lookup.
     */
    public BigDecimal getSumAmount(String rowType, String columnType, Long orgid, Date skssqq, Date skssqz, String businesstype, Map<String, Object> customParams) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("skssqq",QCP.equals,skssqq);
        QFilter skssqzFilter = new QFilter("skssqz",QCP.equals,skssqz);
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        // A fresh middle-table service is built on every call from the same draft type
        // configuration.
        ApitudeMiddService apitudeMiddService = new ApitudeMiddService(draftTypeObjectVo);
        // Rows 1 to 3 are the income, cost and profit lines of the profit summary, each read by
        // its type.
        if ("1".equals(rowType)) {
            BigDecimal income = this.getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", QCP.equals, "income"),draftTypeObjectVo);
            return putDataMap(rowType, columnType, income);
        } else if ("2".equals(rowType)) {
            BigDecimal jcost = this.getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", QCP.equals, "jcost"),draftTypeObjectVo);
            return putDataMap(rowType, columnType, jcost);
        } else if ("3".equals(rowType)) {
            BigDecimal profit = this.getProfitSummary(orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", QCP.equals, "profit"),draftTypeObjectVo);
            return putDataMap(rowType, columnType, profit);
        } else if ("4".equals(rowType)) {
            // Row 4 sums bnljje of tax adjustment item 009, or zero when no row matches.
            QFilter numberFilter = new QFilter("itemnumber", QCP.equals, "009");
            DynamicObject object = QueryServiceHelper.queryOne(draftTypeObjectVo.getFdctdywNstz().getNumber(), "sum(bnljje) as bnljje", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, numberFilter});
            return putDataMap(rowType, columnType, object != null ? object.getBigDecimal("bnljje") : ZERO);
        } else if ("5".equals(rowType)) {
            DynamicObject object = QueryServiceHelper.queryOne(draftTypeObjectVo.getZeroratingin().getNumber(), "sum(zeroratinginamount) as zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            if (object != null) {
                // A negative zero-rating total is clamped to zero.
                return putDataMap(rowType, columnType, object.getBigDecimal("zeroratinginamount").compareTo(ZERO) < 0 ? ZERO : object.getBigDecimal("zeroratinginamount"));
            }
        } else if ("6".equals(rowType)) {
            // Row 6 is the sum of rows 6a to 6e, while 6a to 6d and row 7 sum whatever sub-rows
            // were registered under their placeholders.
            BigDecimal amount = this.getSumCurYearAmount(Lists.newArrayList("6a", "6b", "6c", "6d", "6e"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("6a".equals(rowType)) {
            BigDecimal amount = this.getSumCurYearAmount(dynamicItemTypeMap.get("6a(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("6b".equals(rowType)) {
            BigDecimal amount = this.getSumCurYearAmount(dynamicItemTypeMap.get("6b(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("6c".equals(rowType)) {
            BigDecimal amount = this.getSumCurYearAmount(dynamicItemTypeMap.get("6c(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("6d".equals(rowType)) {
            BigDecimal amount = this.getSumCurYearAmount(dynamicItemTypeMap.get("6d(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("7".equals(rowType)) {
            BigDecimal amount = this.getSumCurYearAmount(dynamicItemTypeMap.get("7(X)"), columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, amount);
        } else if ("8".equals(rowType)) {
            // Row 8 reads the amount of line item9 from the deficit recoup table; the value is
            // returned as putDataMap stored it, or zero when missing.
            QFilter lineFilter = new QFilter("item", QCP.equals, "item9");
            BigDecimal one = this.getOne(draftTypeObjectVo.getRecoupDeficit().getNumber(), "amount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, lineFilter}, "amount");
            this.putDataMap(rowType, columnType, one);
            return one;
        } else if ("9".equals(rowType)) {
            // Row 9 is 3 + 4 − 5 − 6 − 7 − 8; for example 1,000,000 + 20,000 − 0 − 50,000 − 10,000
            // − 60,000 = 900,000.
            BigDecimal row3 = this.getOrElseCalc("3", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row4 = this.getOrElseCalc("4", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row5 = this.getOrElseCalc("5", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row6 = this.getOrElseCalc("6", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row7 = this.getOrElseCalc("7", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row8 = this.getOrElseCalc("8", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row9 = row3.add(row4).subtract(row5).subtract(row6).subtract(row7).subtract(row8);
            // Computing row 9 also records the small-enterprise flag in customParams, which row
            // "12(X)" reads, so row 9 must be computed before 12(X).
            Boolean type = initSmallType(String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz), row9, customParams) ;
            customParams.put(IS_SMALL_TYPE, type.toString());
            return putDataMap(rowType,columnType,row9);
        } else if ("10".equals(rowType)) {
            // Row 10 is the fixed rate 0.25, kept unrounded by putDataMap.
            BigDecimal rate = new BigDecimal("0.25");
            return putDataMap(rowType,columnType,rate);
        } else if ("11".equals(rowType)) {
            BigDecimal row9 = this.getOrElseCalc("9", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            // Row 11 is row 9 × 0.25 when row 9 is positive and zero otherwise, for example
            // 900,000 gives 225,000.00.
            BigDecimal row11 = row9.compareTo(ZERO) <= 0? ZERO: row9.multiply(new BigDecimal("0.25"));
            return putDataMap(rowType,columnType,row11);
        } else if ("12".equals(rowType)) {
            // Row 12 sums the five relief sub-rows 12(1) to 12(5).
            BigDecimal amount = this.getSumCurYearAmount(SPECIAL_EXTENDS, columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType,columnType,amount);
        } else if ("12(X)".equals(rowType)){
            // A missing flag counts as not small.
            Boolean smallType = customParams.get(IS_SMALL_TYPE) == null ? false : Boolean.valueOf(customParams.get(IS_SMALL_TYPE).toString());
            if (!smallType){
                QFilter q1 = new QFilter("startdate", QCP.equals, skssqq);
                QFilter q2 = new QFilter("enddate", QCP.equals, skssqz);
                QFilter q3 = new QFilter("orgid", QCP.equals, orgid);
                QFilter draftpurposeFilter = new QFilter("draftpurpose", QCP.equals, customParams.getOrDefault("draftpurpose", "nssb"));
                DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "id", new QFilter[]{q1, q2, q3, draftpurposeFilter});
                if (dynamicObject == null){
                    return ZERO;
                }
                DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"), EntityMetadataCache.getDataEntityType("tccit_seasonal_policy"));
                String suittype = object == null ? "" : object.getString("suittype");
                DynamicObjectCollection apitudeEntryEntity = object == null ? new DynamicObjectCollection() : object.getDynamicObjectCollection("apitudeentryentity");
                BigDecimal row9 = this.getOrElseCalc("9", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row10 = this.getOrElseCalc("10", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row11 = this.getOrElseCalc("11", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                if (!CollectionUtils.isEmpty(apitudeEntryEntity)) {
                    DynamicObjectCollection middApitudeTable = apitudeMiddService.createMiddApitudeTable(skssqq, skssqz, String.valueOf(orgid), apitudeEntryEntity, suittype, row9, row10, row11);
                    if(!CollectionUtils.isEmpty(middApitudeTable)){
                        // Each middle-table row is cached one position up, so a row with itemno 0
                        // becomes 12(1) and itemno 4 becomes 12(5).
                        middApitudeTable.stream().forEach(s->putDataMap("12(" + (s.getInt(ITEM_NO) + 1) + ")", SUM_AMOUNT, s.getBigDecimal(SUM_AMOUNT)));
                    }
                } else {
                    apitudeMiddService.clearMiddApitude(orgid, skssqq, skssqz);
                }
            } else {
                BigDecimal amount = ZERO;
                BigDecimal row9 = this.getOrElseCalc("9", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal xxwRate = getRate(String.valueOf(orgid), "XXWQYYHSL", skssqq);
                BigDecimal xwRate = getRate(String.valueOf(orgid), "XWQYYHSL", skssqq);
                // Relief applies only for 0 < row 9 ≤ 3,000,000. Below 1,000,000 it is row9 ×
                // (0.25 − xxwRate); from 1,000,000 it is row9 × 0.25 − (row9 − 1,000,000) × xwRate
                // − 1,000,000 × xxwRate. With xxwRate 0.2 and xwRate 0.15, 800,000 gives 40,000.00
                // and 1,500,000 gives 375,000 − 75,000 − 200,000 = 100,000.00.
                if (smallType && row9.compareTo(ZERO) > 0 && row9.compareTo(new BigDecimal("3000000")) <= 0) {
                    if (row9.compareTo(new BigDecimal("1000000")) < 0) {
                        amount = row9.multiply(new BigDecimal("0.25").subtract(xxwRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        amount = row9.multiply(new BigDecimal("0.25")).subtract(row9.subtract(new BigDecimal("1000000")).multiply(xwRate)).subtract(new BigDecimal("1000000").multiply(xxwRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                // The middle table is written even when the amount stays zero, replacing any
                // earlier relief amount for the period.
                apitudeMiddService.createMiddApitudeTable(skssqq, skssqz, String.valueOf(orgid), amount);
            }
        }
        // Sub-rows 12(1) to 12(5) read their amount from the relief middle table, zero when no row
        // matches.
        if (SPECIAL_EXTENDS.contains(rowType)) {
            DynamicObject middApitude = this.findMiddApitude(rowType, orgid, skssqq, skssqz, draftTypeObjectVo.getJmsdMiddApitude().getNumber());
            BigDecimal sumamount = ZERO;
            if (middApitude != null) {
                sumamount = middApitude.getBigDecimal(SUM_AMOUNT);
            }
            return putDataMap(rowType, columnType, sumamount);
        } else if ("13".equals(rowType)) {
            DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), TYPE_HEAD,draftTypeObjectVo);
            if (object == null) {
                if ("nssb".equals(draftpurpose)){
                    if (DateUtils.format(skssqq).equals(DateUtils.format(DateUtils.getFirstDateOfYear(skssqq)))){
                        return putDataMap(rowType, columnType, BigDecimal.ZERO);
                    }
                    List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
                    QFilter dateFilter = new QFilter("skssqq", QCP.equals, DateUtils.stringToDate(DateUtils.format(dateList.get(0)))).and(new QFilter("skssqz", QCP.equals, DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
                    QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
                    QFilter paystatusFilter = new QFilter("paystatus", QCP.in, Lists.newArrayList("paid", "nopay"));
                    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id", new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
                    if (CollectionUtils.isEmpty(objects)){
                        return putDataMap(rowType, columnType, ZERO);
                    }
                    QFilter sbbidFilter = new QFilter(SBBID, QCP.equals, objects.get(0).getString("id"));
                    DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb", "sjyyjsdse,ybtsdse,fsjybsdse", new QFilter[]{sbbidFilter});
                    if (CollectionUtils.isEmpty(results)){
                        return putDataMap(rowType, columnType, ZERO);
                    }
                    BigDecimal row13 = results.get(0).getBigDecimal("sjyyjsdse");
                    BigDecimal row15 = results.get(0).getBigDecimal("ybtsdse");
                    return putDataMap(rowType,columnType,row13.add(row15));
                }
                // callReplaceIfPresent returns a list of results from the extension or the default
                // implementation; each result's "13" entry is added up.
                BigDecimal reduce = getSeasonalCalcSummaryPageServices().callReplaceIfPresent(
                        extService -> (BigDecimal) extService.getsjSdse(orgid, skssqq, skssqz, customParams).get("13"))
                        .stream().reduce(ZERO, BigDecimal::add);
                return putDataMap(rowType,columnType, reduce);
            }
            return putDataMap(rowType,columnType, object.getBigDecimal(SUM_AMOUNT));
        } else if (Lists.newArrayList("14").contains(rowType)) {
            DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), TYPE_HEAD,draftTypeObjectVo);
            if (object != null) {
                BigDecimal amount = object != null ? object.getBigDecimal(SUM_AMOUNT) : ZERO;
                return putDataMap(rowType,columnType,amount);
            }
        } else if ("15".equals(rowType)) {
            // Row 15 is 11 − 12 − 13 − 14, clamped at zero for the "nssb" purpose; for example
            // 225,000 − 40,000 − 100,000 − 0 = 85,000.
            BigDecimal row11 = this.getOrElseCalc("11", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row12 = this.getOrElseCalc("12", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row13 = this.getOrElseCalc("13", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row14 = this.getOrElseCalc("14", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row15 = row11.subtract(row12).subtract(row13).subtract(row14);

            if ("nssb".equals(draftpurpose)) {
                row15 = row15.compareTo(ZERO) <= 0 ? ZERO : row15;
            }
            return putDataMap(rowType, columnType, row15);
        } else if ("16".equals(rowType)) {
            BigDecimal row16 = BigDecimal.ZERO;
            if(TYPE_BRANCH.equals(businesstype)){
                BigDecimal row17 = this.getOrElseCalc("17", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row18 = this.getOrElseCalc("18", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row19 = this.getOrElseCalc("19", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                row16 = row17.add(row18).add(row19);
            }
            return putDataMap(rowType, columnType, row16);
        }  else if ("17".equals(rowType)) {
            BigDecimal row17 = ZERO;
            // Row 17 applies only to business type "2". When the year's branch share bill has
            // participation set, row 15 is multiplied by this organization's own apportion rate;
            // otherwise by the policy ratio zjgftbl, for example 85,000 × 0.25 = 21,250.
            if (TYPE_BRANCH.equals(businesstype)){
                DynamicObject branchData = getGroupScheme(orgid, skssqq);
                BigDecimal row15 = this.getOrElseCalc("15", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                if(null != branchData && branchData.getBoolean("participation")){
                    row17 = row15.multiply(getTotalOrgRate(orgid,draftTypeObjectVo,orgFilter,skssqqFilter,skssqzFilter));
                } else {
                    BigDecimal zjgftblRate = this.getFpbl(orgid,skssqq, skssqz,"zjgftbl",customParams);
                    row17 = row15.multiply(zjgftblRate);
                }

            }
            return putDataMap(rowType, columnType, row17);
        } else if ("17(1)".equals(rowType)){
            // The (1) sub-rows of 17, 18 and 19 expose the policy ratios themselves so the form
            // can show them next to the products.
            BigDecimal object = this.getFpbl(orgid,skssqq, skssqz,"zjgftbl",customParams);
            return putDataMap(rowType, columnType, object);
        } else if ("18".equals(rowType)){
            BigDecimal row17 = ZERO;
            if (TYPE_BRANCH.equals(businesstype)){
                DynamicObject branchData = getGroupScheme(orgid, skssqq);
                boolean isP = null != branchData && branchData.getBoolean("participation");
                // Under participation the czjzfpbl share is zero, so row 18 becomes zero.
                BigDecimal czjzfpblRate = isP ? BigDecimal.ZERO : this.getFpbl(orgid,skssqq, skssqz,"czjzfpbl",customParams);
                BigDecimal row15 = this.getOrElseCalc("15", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                row17 = row15.multiply(czjzfpblRate);
            }
            return putDataMap(rowType, columnType, row17);
        } else if ("18(1)".equals(rowType)){
            BigDecimal object = this.getFpbl(orgid,skssqq, skssqz,"czjzfpbl",customParams);
            return putDataMap(rowType, columnType, object);
        }  else if ("19".equals(rowType)) {
            BigDecimal row19 = ZERO;
            // Row 19 multiplies row 15 by the apportion rate when participation is set, and by
            // both the qbfzjgftbl ratio and that rate otherwise; non-branch types give zero.
            if (TYPE_BRANCH.equals(businesstype)) {
                DynamicObject branchData = getGroupScheme(orgid, skssqq);
                BigDecimal row15 = this.getOrElseCalc("15", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal apportionSummary = this.getApportionSummary(orgid, skssqq, skssqz, draftTypeObjectVo);
                if(null != branchData && branchData.getBoolean("participation")){

                    row19 = row15.multiply(apportionSummary);
                } else {
                    BigDecimal row19_1 = this.getFpbl(orgid,skssqq, skssqz,"qbfzjgftbl",customParams);
                    row19 = row15.multiply(row19_1).multiply(apportionSummary);
                }

            }
            return putDataMap(rowType, columnType, row19);
        } else if ("19(1)".equals(rowType)) {
            BigDecimal object = this.getFpbl(orgid,skssqq, skssqz,"qbfzjgftbl",customParams);
            return putDataMap(rowType, columnType, object);
        } else if ("19(2)".equals(rowType)) {
            // Row 19(2) shows the apportion rate used in row 19, and only for business type "2".
            BigDecimal row19_2 = ZERO;
            if (TYPE_BRANCH.equals(businesstype)) {
                BigDecimal apportionSummary = this.getApportionSummary(orgid, skssqq, skssqz, draftTypeObjectVo);
                row19_2 = apportionSummary;
            }
            return putDataMap(rowType, columnType, row19_2);
        } else if ("20".equals(rowType)) {
            // Row 20, the reduction ratio, prefers a TYPE_HEAD detail row; otherwise it reads jmbl
            // from the year's other-deductions record, using zero when the record or value is
            // missing.
            DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), TYPE_HEAD,draftTypeObjectVo);
            if (object == null) {
                QFilter typeFilter = new QFilter("entryentity.project",QCP.equals, 1117362391177236484L);
                Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
                Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
                QFilter yearFilter = new QFilter("year",QCP.large_equals,firstDateOfYear).and(new QFilter("year",QCP.less_equals, lastDateOfYear));
                DynamicObject dyo = QueryServiceHelper.queryOne("tccit_other_deductions","entryentity.jmbl", new QFilter[]{orgFilter, typeFilter, yearFilter});
                BigDecimal decimal = ZERO;
                if (dyo != null){
                    if (dyo.getBigDecimal("entryentity.jmbl") != null){
                        decimal = dyo.getBigDecimal("entryentity.jmbl");
                    }
                }
                return putDataMap(rowType, columnType, decimal);
            }
            return putDataMap(rowType, columnType, object.getBigDecimal(SUM_AMOUNT));
        } else if ("21".equals(rowType)) {
            BigDecimal row21 = ZERO;

            BigDecimal row15 = this.getOrElseCalc("15", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            // Row 16 is computed here only so that it is cached; its value is not used in this
            // formula.
            this.getOrElseCalc("16", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row17 = this.getOrElseCalc("17", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row19 = this.getOrElseCalc("19", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal row20 = this.getOrElseCalc("20", columnType, orgid, skssqq, skssqz, businesstype, customParams);

            // Row 21 is row 15 × 0.4 × row 20 for the head type and (17 + 19) × 0.4 × row 20 for
            // the branch type; for example 85,000 × 0.4 × 0.5 = 17,000. Other types give zero.
            if (TYPE_HEAD.equals(businesstype)) {
                row21 = row15.multiply(new BigDecimal("0.4")).multiply(row20);
            } else if (TYPE_BRANCH.equals(businesstype)) {
                row21 = row17.add(row19).multiply(new BigDecimal("0.4")).multiply(row20);
            }
            return putDataMap(rowType, columnType, row21);
        } else if ("22".equals(rowType)) {
            // Row 22 is 15 − 21 for the head type and 16 − 21 for the branch type, for example
            // 85,000 − 17,000 = 68,000; other types give zero.
            BigDecimal row22 = ZERO;
            if (TYPE_HEAD.equals(businesstype)){
                BigDecimal row15 = this.getOrElseCalc("15", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row21 = this.getOrElseCalc("21", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                row22 = row15.subtract(row21);
            } else if (TYPE_BRANCH.equals(businesstype)){
                BigDecimal row16 = this.getOrElseCalc("16", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row21 = this.getOrElseCalc("21", columnType, orgid, skssqq, skssqz, businesstype, customParams);
                row22 = row16.subtract(row21);
            }
            return putDataMap(rowType, columnType, row22);
        } else if ("6e(1)".equals(rowType)) {
            BigDecimal rowe_1 = this.getDecuctionTotal(orgid, skssqq, skssqz, "1", "1",customParams);
            return putDataMap(rowType, columnType, rowe_1);
        } else if ("6e(2)".equals(rowType)) {
            BigDecimal rowe_2 = this.getDecuctionTotal(orgid, skssqq, skssqz, "1", "3",customParams);
            return putDataMap(rowType, columnType, rowe_2);
        } else if ("6e(3)".equals(rowType)) {
            BigDecimal rowe_3 = this.getDecuctionTotal(orgid, skssqq, skssqz, "1", "2",customParams);
            return putDataMap(rowType, columnType, rowe_3);
        } else if ("6e".equals(rowType)) {
            // Row 6e is the sum of its three cached or computed sub-rows.
            BigDecimal rowe_1 = this.getOrElseCalc("6e(1)", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal rowe_2 = this.getOrElseCalc("6e(2)", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            BigDecimal rowe_3 = this.getOrElseCalc("6e(3)", columnType, orgid, skssqq, skssqz, businesstype, customParams);
            return putDataMap(rowType, columnType, rowe_1.add(rowe_2).add(rowe_3));
        }
        return ZERO;
    }

    /**
     * Builds a new extension proxy on every call, with DefaultSeasonCalcSummaryPageImpl as the
     * fallback and the named extension point key.
     */
    public static PluginProxy<ISeasonalCalcSummaryPageExtService> getSeasonalCalcSummaryPageServices() {
        PluginProxy<ISeasonalCalcSummaryPageExtService> pluginProxy = PluginProxy.create(new DefaultSeasonCalcSummaryPageImpl(),
                ISeasonalCalcSummaryPageExtService.class, "TCCIT_SEASONAL_CALC_SUMMARY_SJJT");
        return pluginProxy;
    }

    /**
     * Returns the apportion rate of the row whose taxorg is this organization for the period with
     * year 0, or zero when there is none.
     */
    private BigDecimal getTotalOrgRate(Long orgid, DraftTypeObjectVo draftTypeObjectVo, QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter){
        QFilter yearFilter = new QFilter("year",QCP.equals,0);
        QFilter taxorgFilter = new QFilter("taxorg",QCP.equals,orgid);
        DynamicObject rateObj = QueryServiceHelper.queryOne(draftTypeObjectVo.getApportion().getNumber(), "rate", new QFilter[]{orgFilter,yearFilter,skssqqFilter,skssqzFilter,taxorgFilter});
        return rateObj == null? ZERO : rateObj.getBigDecimal("rate");
    }

    /**
     * Loads the participation flag from the branch share bill with declaration "2" whose period
     * falls in the calendar year of skssqq; null when none exists.
     */
    private DynamicObject getGroupScheme(Long orgid, Date skssqq){
        Date startyear = DateUtils.getFirstDateOfYear(skssqq);
        Date endyear = DateUtils.getLastDateOfYear(skssqq);
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?",new Object[]{orgid, startyear,endyear,"2"});
        return QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation", new QFilter[]{filter});
    }

    /**
     * Computes one verified levy row, always cached under the sumamount column. Rows 1 to 3 read
     * profit and zero-rating data; every other row first loads the seasonal policy for the period
     * and purpose. Inputs read through getOrElseCalc must already be cached by this method,
     * because a miss is computed by getSumAmount. Unknown rows, and row 4 without a policy or with
     * another collection way, return an uncached zero.
     */
    public BigDecimal hdzsCalc(String rowType, Long orgid, Date skssqq, Date skssqz,
                               DraftTypeObjectVo draftTypeObjectVo,
                               String businesstype, Map<String, Object> customParams) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter orgidFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter startdateFilter = new QFilter("startdate", QCP.equals, skssqq);
        QFilter enddateFilter = new QFilter("enddate", QCP.equals, skssqz);
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        QFilter draftpurposeFilter = new QFilter("draftpurpose", QCP.equals,draftpurpose);
        if ("1".equals(rowType)) {
            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber(), "id,type,bqfse,bqlje",
                    new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", QCP.equals, "grossincome")});
            // Row 1 adds bqlje over all grossincome profit rows, or zero when there are none.
            BigDecimal bqlje = Arrays.stream(dynamicObjects).map(e -> e.getBigDecimal("bqlje")).reduce(BigDecimal::add).orElse(ZERO);
            return this.putDataMap(rowType, SUM_AMOUNT, bqlje);
        } else if ("2".equals(rowType)) {
            // Row 2 is the zero-rating total, clamped at zero when negative and zero when no row
            // exists.
            DynamicObject object = QueryServiceHelper.queryOne("tccit_zeroratingin_sum", "sum(zeroratinginamount) as zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
            if (object != null) {
                return this.putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal("zeroratinginamount").compareTo(ZERO) < 0 ? ZERO : object.getBigDecimal("zeroratinginamount"));
            }
            return this.putDataMap(rowType, SUM_AMOUNT, ZERO);
        } else if ("3".equals(rowType)) {
            // Row 3 sums the sub-rows registered under "3.X".
            BigDecimal row3 = getSumCurYearAmount(dynamicItemTypeMap.get("3.X"), SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
            return this.putDataMap(rowType, SUM_AMOUNT, row3);
        } else {
            DynamicObject policyObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "checkcollectway,taxableincomerate", new QFilter[]{orgidFilter, startdateFilter, enddateFilter,draftpurposeFilter});
            // Row 4 depends on the collection way: "rate-income" gives 1 − 2 − 3, and "rate-cost"
            // gives the total of totalcost profit rows.
            if ("4".equals(rowType) && Objects.nonNull(policyObject)) {
                if ("rate-income".equals(policyObject.getString("checkcollectway"))){
                    BigDecimal row1 = this.getOrElseCalc("1", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                    BigDecimal row2 = this.getOrElseCalc("2", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                    BigDecimal row3 = this.getOrElseCalc("3", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                    return this.putDataMap(rowType, SUM_AMOUNT, row1.subtract(row2).subtract(row3));
                }else if ("rate-cost".equals(policyObject.getString("checkcollectway"))) {
                    DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjProfits().getNumber(), "id,type,bqfse,bqlje",
                            new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, new QFilter("type", QCP.equals, "totalcost")});
                    BigDecimal bqlje = Arrays.stream(dynamicObjects).map(e -> e.getBigDecimal("bqlje")).reduce(BigDecimal::add).orElse(ZERO);
                    return this.putDataMap(rowType, SUM_AMOUNT, bqlje);
                }
            } else if ("5".equals(rowType)) {
                return this.putDataMap(rowType, SUM_AMOUNT, Objects.nonNull(policyObject) ? policyObject.getBigDecimal("taxableincomerate") : ZERO);
            } else if ("6".equals(rowType)) {
                BigDecimal row6 = ZERO;
                if (Objects.nonNull(policyObject)) {
                    BigDecimal row4 = this.getOrElseCalc("4", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                    BigDecimal row5 = this.getOrElseCalc("5", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                    // Row 6 is taxable income. Under "rate-income" it is row4 × row5, for example
                    // 2,000,000 × 0.1 = 200,000. Under "rate-cost" it is row4 / (1 − row5),
                    // rounded to 2 places, times row5, for example 900,000 / 0.9 = 1,000,000.00 ×
                    // 0.1 = 100,000. Without a policy it is zero.
                    if ("rate-income".equals(policyObject.getString("checkcollectway"))) {
                        row6 = row4.multiply(row5);
                    }
                    if ("rate-cost".equals(policyObject.getString("checkcollectway"))) {
                        row6 = row4.divide(BigDecimal.ONE.subtract(row5), 2, RoundingMode.HALF_UP).multiply(row5);
                    }
                }
                // Like general levy row 9, row 6 records the small-enterprise flag in
                // customParams.
                Boolean type = initSmallType(String.valueOf(orgid), DateUtils.format(skssqq), DateUtils.format(skssqz), row6, customParams) ;
                customParams.put(IS_SMALL_TYPE, type.toString());
                return this.putDataMap(rowType, SUM_AMOUNT, row6);
            } else if ("7".equals(rowType)) {
                // Row 7 turns the assist percentage into a fraction at 2 places: "25" gives 0.25
                // and "12.5" gives 0.13.
                String rate = this.getSmallRate(skssqq, skssqz, "SYSL");
                BigDecimal row7 = new BigDecimal(rate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
                return this.putDataMap(rowType, SUM_AMOUNT, row7);
            } else if ("8".equals(rowType)) {
                BigDecimal row6 = this.getOrElseCalc("6", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row7 = this.getOrElseCalc("7", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                return this.putDataMap(rowType, SUM_AMOUNT, row6.multiply(row7));
            } else if ("9".equals(rowType)) {
                BigDecimal row6 = this.getOrElseCalc("6", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row9 = ZERO;
                // Row 9 relief applies for 0 < row 6 ≤ 3,000,000, and here the lower band includes
                // exactly 1,000,000. Within it the amount is row6 × (0.25 − xxwqyyhsl), for
                // example 200,000 × (0.25 − 0.2) = 10,000; above it the same two-band formula as
                // general levy row 12(X) is used.
                if (row6.compareTo(ZERO) > 0 && row6.compareTo(new BigDecimal("3000000")) <= 0){
                    String xxwqyyhsl = this.getSmallRate(skssqq, skssqz, "XXWQYYHSL");
                    String xwqyyhsl = this.getSmallRate(skssqq, skssqz, "XWQYYHSL");
                    if (row6.compareTo(new BigDecimal("1000000")) <= 0){
                        row9 = row6.multiply(new BigDecimal("0.25").subtract(new BigDecimal(xxwqyyhsl)));
                        return this.putDataMap(rowType, SUM_AMOUNT, row9);
                    } else {
                        row9 = (row6.multiply(new BigDecimal("0.25")).subtract((row6.subtract(new BigDecimal("1000000"))).multiply(new BigDecimal(xwqyyhsl)))).subtract(new BigDecimal("1000000").multiply(new BigDecimal(xxwqyyhsl)));
                    }
                }
                return this.putDataMap(rowType, SUM_AMOUNT, row9);
            } else if ("10".equals(rowType)) {
                // Row 10 prefers a type "1" detail row and otherwise takes the previous period's
                // filed figures; it is not rounded by putDataMap.
                DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), "1", draftTypeObjectVo);
                if (Objects.isNull(object)) {
                    BigDecimal row10 = this.getLastPeriodData(orgid,skssqq,skssqz);
                    return this.putDataMap(rowType, SUM_AMOUNT, row10);
                } else {
                    return this.putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal("sumamount"));
                }
            } else if ("11".equals(rowType)) {
                BigDecimal row8 = this.getOrElseCalc("8", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row9 = this.getOrElseCalc("9", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row10 = this.getOrElseCalc("10", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                // Row 11 is 8 − 9 − 10, clamped at zero.
                BigDecimal subtract = row8.subtract(row9).subtract(row10);
                BigDecimal row11 = subtract.compareTo(ZERO) > 0 ? subtract : ZERO;
                return this.putDataMap(rowType, SUM_AMOUNT, row11);
            } else if ("12".equals(rowType)) {
                // Row 12 comes only from a type "1" detail row, zero when none exists.
                DynamicObject object = this.getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), "1", draftTypeObjectVo);
                if (Objects.isNull(object)){
                    return this.putDataMap(rowType, SUM_AMOUNT, ZERO);
                } else {
                    return this.putDataMap(rowType, SUM_AMOUNT, object.getBigDecimal("sumamount"));
                }
            } else if ("13".equals(rowType)){
                BigDecimal row11 = this.getOrElseCalc("11", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row12 = this.getOrElseCalc("12", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                // Row 13 is row11 × row12 × 0.4, for example 10,000 × 0.5 × 0.4 = 2,000.
                BigDecimal multiply = row11.multiply(row12).multiply(new BigDecimal("0.4"));
                return this.putDataMap(rowType, SUM_AMOUNT, multiply);
            } else if ("14".equals(rowType)){
                BigDecimal row11 = this.getOrElseCalc("11", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal row13 = this.getOrElseCalc("13", SUM_AMOUNT, orgid, skssqq, skssqz, businesstype, customParams);
                BigDecimal subtract = row11.subtract(row13);
                // Row 14 is 11 − 13, clamped at zero.
                return this.putDataMap(rowType, SUM_AMOUNT, subtract.compareTo(BigDecimal.ZERO) > 0 ? subtract : BigDecimal.ZERO);
            }
        }
        return ZERO;
    }

    /**
     * Returns the fvalue1 text of the assist entry whose range covers the whole period, with an
     * open end date counting as unbounded; callers parse it as a decimal.
     */
    private String getSmallRate(Date skssqq, Date skssqz, String number){
        DynamicObject object = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value", new QFilter[]{
                new QFilter("number", QCP.equals, number),
                new QFilter("entryentity.startdate", QCP.less_equals, skssqq),
                new QFilter("entryentity.enddate", QCP.large_equals,skssqz).or("entryentity.enddate", QCP.is_null,null),
        });
        return object.getString("value");
    }

    /**
     * Gives the previous quarter's figure for verified levy row 10. A period ending in March gives
     * zero. Otherwise the previous period starts three months before skssqq and ends the day
     * before it; its paid, unpaid or partly paid return supplies jsjynsd + mzzzdfqydffxbf, and a
     * missing return or detail row gives zero.
     */
    private BigDecimal getLastPeriodData(Long orgid, Date skssqq, Date skssqz) {
        int monthOfDate = DateUtils.getMonthOfDate(skssqz);
        if (3 == monthOfDate){
            return ZERO;
        }
        Date startDate = DateUtils.addMonth(skssqq,-3);
        Date endDate = DateUtils.addDay(skssqq,-1);
        String id;
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id", new QFilter[]{
                new QFilter("skssqq", QCP.equals, startDate),
                new QFilter("skssqz", QCP.equals, endDate),
                new QFilter("org", QCP.equals, orgid),
                new QFilter("type", QCP.equals, "qysds_hdzs_jb"),
                new QFilter("paystatus", QCP.in, Arrays.asList("paid", "nopay", "partpaid"))
        });
        if (Objects.isNull(object)){
            return ZERO;
        }
        id = object.getString("id");
        DynamicObject hsqjsbbObj = QueryServiceHelper.queryOne("tccit_hsqjsbb_b_2018", "jsjynsd,mzzzdfqydffxbf", new QFilter[]{new QFilter(SBBID, QCP.equals,id)});
        if (Objects.isNull(hsqjsbbObj)){
            return ZERO;
        }
        BigDecimal jsjynsd = hsqjsbbObj.getBigDecimal("jsjynsd");
        BigDecimal mzzzdfqydffxbf = hsqjsbbObj.getBigDecimal("mzzzdfqydffxbf");
        return jsjynsd.add(mzzzdfqydffxbf);
    }

    /**
     * Reads one column of the branch info row matched by return id and branch name, or zero when
     * none matches.
     */
    private BigDecimal getSumQysdsZjgxx(String sbbid, String column, String name){
        QFilter sbbidFilter = new QFilter(SBBID, QCP.equals, sbbid);
        QFilter nameFilter = new QFilter("fzjgmc", QCP.equals, name);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_qysds_fzjgxx_dyn", column, new QFilter[]{sbbidFilter, nameFilter});
        return dynamicObject == null? ZERO: dynamicObject.getBigDecimal(column);
    }

    /**
     * Computes one branch form row and caches it under the given column. Rows 4 and 5 read rows 2
     * and 3 straight from dataMap without computing them, so rows 1 to 3 must be computed first; a
     * missing value counts as zero.
     */
    public BigDecimal branchCalc(String rowType, String columnType,Long orgid, Date skssqq, Date skssqz, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgIdFilter = new QFilter("org", QCP.equals, orgid);
        QFilter skssqqFilter = new QFilter("skssqq", QCP.equals, skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", QCP.equals, skssqz);
        if ("1".equals(rowType)) {
            // Row 1 is the apportion rate recorded for this organization as taxorg in the period,
            // zero when absent.
            QFilter orgFilter = new QFilter("taxorg",QCP.equals,orgid);
            QFilter dateFilter = new QFilter("skssqq",QCP.equals,skssqq).and( new QFilter("skssqz",QCP.equals,skssqz));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne(draftTypeObjectVo.getApportion().getNumber(), "rate", new QFilter[]{orgFilter,dateFilter});
            BigDecimal row1 = ZERO;
            if (dynamicObject != null){
                row1 = dynamicObject.getBigDecimal("rate");
            }
            return this.putDataMap(rowType, columnType, row1);
        } else if ("2".equals(rowType)) {
            // Row 2 finds the parent organization of this branch's group and reads the fpse column
            // for this branch's name on the parent's filed return. Without a group it returns zero
            // without caching.
            DynamicObject orgGroup = DeclareCompanyTypeService.getOrgGroup(String.valueOf(orgid), DateUtils.format(skssqz, "yyyy-MM-dd"));
            if (orgGroup == null){
                return ZERO;
            }
            String parentId = orgGroup.getString("parentid");
            QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(parentId));
            QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
            QFilter skssqqfilter = new QFilter("skssqq", QCP.equals, skssqq);
            QFilter skssqzfilter = new QFilter("skssqz", QCP.equals, skssqz);
            BigDecimal row2 = getSumQysdsZjgxx(getSbbid(new QFilter[]{orgFilter, typeFilter, skssqqfilter, skssqzfilter}), "fpse", orgGroup.getString("orgname"));
            return this.putDataMap(rowType, columnType, row2);
        } else if ("3".equals(rowType)) {
            // Row 3 comes from the TYPE_BRANCH detail row for item 3, zero when none exists.
            DynamicObject object = this.getSeasonalCalcDet(orgIdFilter, skssqqFilter, skssqzFilter, new QFilter("itemtype", QCP.equals, rowType), TYPE_BRANCH,draftTypeObjectVo);
            BigDecimal amount = object != null ? object.getBigDecimal(SUM_AMOUNT) : ZERO;
            return this.putDataMap(rowType, columnType, amount);
        } else if ("4".equals(rowType)) {
            BigDecimal row2 = dataMap.getOrDefault(this.getKey("2", columnType),ZERO);
            BigDecimal row3 = dataMap.getOrDefault(this.getKey("3", columnType),ZERO);
            // Row 4 is row2 × 0.4 × row3, for example 10,000 × 0.4 × 0.5 = 2,000.
            BigDecimal row4 = row2.multiply(new BigDecimal("0.4")).multiply(row3);
            return this.putDataMap(rowType, columnType, row4);
        } else if ("5".equals(rowType)) {
            BigDecimal row5 = ZERO;
            BigDecimal row3 = dataMap.getOrDefault(this.getKey("3", columnType),ZERO);
            // Row 5 is 2 − 4 only when row 3 is positive, for example 10,000 − 2,000 = 8,000;
            // otherwise zero.
            if (row3.compareTo(ZERO) > 0){
                BigDecimal row2 = dataMap.getOrDefault(this.getKey("2", columnType),ZERO);
                BigDecimal row4 = dataMap.getOrDefault(this.getKey("4", columnType),ZERO);
                row5 = row2.subtract(row4);
            }
            return this.putDataMap(rowType, columnType, row5);
        }
        return ZERO;
    }

    /**
     * Returns the source records that become sub-rows of a placeholder row for the organization
     * and period in customParams. The "X" placeholders return name and total columns, some with
     * ruleid; an unknown placeholder returns an empty collection.
     */
    public DynamicObjectCollection getDynamicRows(String s, Map<String, Object> customParams) {
        DynamicObjectCollection result = new DynamicObjectCollection();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", QCP.equals, skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);

        if (s.equals("6a(X)")) {
            // Only positive totals become sub-rows; the same rule holds for 6b to 6e.
            QFilter filter = new QFilter("nontaxtotal", QCP.large_than, 0);
            DynamicObjectCollection nontaxSummary = QueryServiceHelper.query(draftTypeObjectVo.getYjNontax().getNumber(), "rule.name as name,rule.id as ruleid ,nontaxtotal as total", new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return nontaxSummary;
        } else if (s.equals("6b(X)")) {
            QFilter filter = new QFilter("treducedtotal", QCP.large_than, 0);
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getYjTreduced().getNumber(), "rule.name as name,rule.id as ruleid,treducedtotal as total", new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return genericObjects;
        } else if (s.equals("6c(X)")) {
            QFilter filter = new QFilter("incredtotal", QCP.large_than, 0);
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getYjIncred().getNumber(), "rule.name as name,rule.id as ruleid,incredtotal as total", new QFilter[]{orgFilter, startFilter, endFilter, filter});
            return genericObjects;
        } else if (s.equals("6d(X)")) {
            QFilter filter = new QFilter("nontaxtotal", QCP.large_than, 0);
            // Rows 6d and 6e both come from the non-tax middle table, told apart by type "4" and
            // "5"; 6e is ordered by serialno, the numbers saveDataToMidForm assigns.
            QFilter type = new QFilter("type", QCP.equals, "4");
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(), "rulename as name,nontaxtotal as total", new QFilter[]{orgFilter, startFilter, endFilter, filter, type});
            return genericObjects;
        } else if (s.equals("6e(X)")) {
            QFilter filter = new QFilter("nontaxtotal", QCP.large_than, 0);
            QFilter type = new QFilter("type", QCP.equals, "5");
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getNontaxSummaryM().getNumber(), "rulename as name,nontaxtotal as total", new QFilter[]{orgFilter, startFilter, endFilter, filter, type},"serialno");
            return genericObjects;
        } else if (s.equals("7(X)")) {
            DynamicObjectCollection genericObjects = QueryServiceHelper.query(draftTypeObjectVo.getAssertAcce().getNumber(), "rule.name as name,rule.id as ruleid,xsjszjyhjsdzjje,zzzjje,xsjszjyhjsdzjje as total ",
                    new QFilter[]{new QFilter("org", QCP.equals, Long.parseLong((String) orgid)), startFilter, endFilter});
            if (!CollectionUtils.isEmpty(genericObjects)){
                // Rows whose accelerated depreciation does not exceed normal depreciation are
                // dropped, and each kept row's total is overwritten with the difference, for
                // example 500 − 300 gives 200.
                genericObjects.removeIf(obj -> obj.getBigDecimal("xsjszjyhjsdzjje").subtract(obj.getBigDecimal("zzzjje")).compareTo(BigDecimal.ZERO) <= 0);
                for (DynamicObject genericObject : genericObjects) {
                    BigDecimal subtract = genericObject.getBigDecimal("xsjszjyhjsdzjje").subtract(genericObject.getBigDecimal("zzzjje"));
                    genericObject.set("total", subtract);
                }
            }
            return genericObjects;
        } else if ("3.X".equals(s)){
            QFilter nontaxtotal = new QFilter("nontaxtotal", QCP.large_than, 0);
            DynamicObject[] load = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjNontax().getNumber(), "nontaxtotal,rule", new QFilter[]{orgFilter, startFilter, endFilter, nontaxtotal});
            DynamicObjectCollection collection = new DynamicObjectCollection();
            Collections.addAll(collection, load);
            return collection;
        }
        return result;
    }

    /**
     * Registers a concrete sub-row under its placeholder, ignoring duplicates; new lists are
     * mutable so later additions append in place.
     */
    public void recordDynamicRows(String itemType, String dynamicitemtype) {
        List<String> list = dynamicItemTypeMap.get(itemType);
        if (CollectionUtils.isEmpty(list)) {
            dynamicItemTypeMap.put(itemType, Lists.newArrayList(dynamicitemtype));
        } else if (!list.contains(dynamicitemtype)) {
            list.add(dynamicitemtype);
            dynamicItemTypeMap.put(itemType, list);
        }
    }

    /**
     * Returns the calc-detail rows of the given type for the organization and period in
     * customParams, ordered by mypkid.
     */
    public DynamicObject[] queryCurrentPeriod(Map<String, Object> customParams, String type) {
        QFilter filter = buildQueryCurrentPeriodFilter(customParams, type);
        DynamicObjectCollection sum = queryCurrentPeriodCollection(customParams, filter);
        return sum.toArray(new DynamicObject[]{});
    }

    public DynamicObjectCollection queryCurrentPeriodByItemNo(Map<String, Object> customParams, String type, String itemNO) {
        QFilter filter = buildQueryCurrentPeriodFilter(customParams, type);
        filter.and(new QFilter(ITEM_NO, QCP.equals, itemNO));
        return queryCurrentPeriodCollection(customParams, filter);
    }

    public DynamicObjectCollection queryCurrentPeriodCollection(Map<String, Object> customParams, QFilter filter) {
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        return QueryServiceHelper.query(draftTypeObjectVo.getSeasonalCalcDet().getNumber(), "id,itemno,itemtype,sumamount,mypkid,myparentid,org,skssqq,skssqz,name,type,issmall,smalltype", new QFilter[]{filter}, "mypkid");
    }

    /**
     * orgid must be a numeric string and the dates in the form DateUtils.stringToDate accepts; the
     * filter matches the exact period and type.
     */
    private QFilter buildQueryCurrentPeriodFilter(Map<String, Object> customParams, String type) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter typeFilter = new QFilter("type", QCP.equals, type);
        return orgFilter.and(dateFilter).and(typeFilter);
    }



    /**
     * Deletes every row of the named entity for the organization, exact period and type.
     */
    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String entityName, String type) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter typeFilter = new QFilter("type", QCP.equals, type);
        DeleteServiceHelper.delete(entityName, new QFilter[]{orgFilter, dateFilter, typeFilter});
    }

    /**
     * Same deletion, further narrowed by the businesstype column, which holds the draft purpose.
     */
    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String entityName, String type, String draftpurpose) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter typeFilter = new QFilter("type", QCP.equals, type);
        QFilter draftpurposeFilter = new QFilter("businesstype", QCP.equals, draftpurpose);
        DeleteServiceHelper.delete(entityName, new QFilter[]{orgFilter, dateFilter, typeFilter,draftpurposeFilter});
    }

    /**
     * Returns the split records whose period lies inside skssqq to skssqz for the purpose.
     */
    public DynamicObjectCollection getTaxZlb(Long orgid, Date skssqq, Date skssqz, String draftpurpose) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter startFilter = new QFilter("skssqq", QCP.large_equals, skssqq);
        QFilter endFilter = new QFilter("skssqz", QCP.less_equals, skssqz);
        QFilter businesstypeFilter = new QFilter("businesstype", QCP.equals, draftpurpose);
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_seasonal_split_sjjt", "branchorgid,unifiedsocialcode,sjybtsdse,branchreductiontax,branchsjyjtsdse,branchybtse",
                new QFilter[]{orgFilter, startFilter, endFilter, businesstypeFilter});
        return query;
    }

    /**
     * Matches only on the end date, so any split record whose period ends on skssqz is returned
     * whatever its start.
     */
    public DynamicObjectCollection getTaxZlbLast(Long orgid, Date skssqq, Date skssqz, String draftpurpose) {
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, skssqz);
        QFilter businesstypeFilter = new QFilter("businesstype", QCP.equals, draftpurpose);
        return QueryServiceHelper.query("tccit_seasonal_split_sjjt", "branchorgid,unifiedsocialcode,sjybtsdse,branchreductiontax,branchsjyjtsdse",
                        new QFilter[]{orgFilter, endFilter, businesstypeFilter});
    }

    /**
     * Builds branch name to amount totals from the declaration of type CITRTA that ends the day
     * before skssqq; no such declaration gives an empty map. Cells of the dynamic row are grouped
     * by index into a name and an amount, and amounts with the same name are added, so indexes 1
     * and 2 both named B with 100 and 50 give B = 150.
     */
    public Map<String, BigDecimal> getCompareDraft(Long orgid, Date skssqq, Date skssqz) {
        Map<String, BigDecimal> result = new HashMap<>();
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter endFilter = new QFilter("skssqz", QCP.equals, DateUtils.addDay(skssqq, -1));
        QFilter businesstypeFilter = new QFilter("type", QCP.equals, "CITRTA");
        DynamicObject dynamic = QueryServiceHelper.queryOne("tpo_declare_main_tsd", "id",
                new QFilter[]{orgFilter, endFilter, businesstypeFilter});
        if (dynamic == null) {
            return result;
        }
        QFilter idFilter = new QFilter("entryid", QCP.equals, dynamic.get("id"));
        QFilter dynnoFilter = new QFilter("dynrowno", QCP.equals, "fzjgseftbd_1#1");
        DynamicObjectCollection mainTsd = QueryServiceHelper.query("tpo_declare_detail_tsd", "cellnumber,value,index",
                new QFilter[]{idFilter, dynnoFilter},
                "index");
        if (mainTsd != null) {
            Map<String, Map<String, String>> resultMap = new HashMap<>();
            for (DynamicObject dynamicObject : mainTsd) {
                String key = dynamicObject.getString("index");
                String cellnumber = dynamicObject.getString("cellnumber");
                String value = dynamicObject.getString("value");
                // After the cutoff date the amount cell is fzjgseftmx_cysejmq; exactly at the
                // cutoff it is jtysbbd_cyse, stored under the same key; earlier periods collect
                // nothing.
                if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) > 0) {
                    if (cellnumber.equals("fzjgseftbd_1#" + key + "#fzjgmc")) {
                        Map<String, String> map = resultMap.get(key);
                        if (null == map) {
                            map = new HashMap<>();
                        }
                        map.put("fzjgmc", value);
                        resultMap.put(key, map);
                    } else if (cellnumber.equals("fzjgseftbd_1#" + key + "#fzjgseftmx_cysejmq")) {
                        Map<String, String> map = resultMap.get(key);
                        if (null == map) {
                            map = new HashMap<>();
                        }
                        map.put("fzjgseftmx_cysejmq", value);
                        resultMap.put(key, map);
                    }
                } else if (skssqz.compareTo(DateUtils.stringToDate("2025-09-30")) == 0) {
                    if (cellnumber.equals("fzjgseftbd_1#" + key + "#fzjgmc")) {
                        Map<String, String> map = resultMap.get(key);
                        if (null == map) {
                            map = new HashMap<>();
                        }
                        map.put("fzjgmc", value);
                        resultMap.put(key, map);
                    } else if (cellnumber.equals("fzjgseftbd_1#" + key + "#jtysbbd_cyse")) {
                        Map<String, String> map = resultMap.get(key);
                        if (null == map) {
                            map = new HashMap<>();
                        }
                        map.put("fzjgseftmx_cysejmq", value);
                        resultMap.put(key, map);
                    }
                }
            }
            List<Map<String, String>> resultList = new ArrayList<>(16);
            for (Map.Entry<String, Map<String, String>> entry : resultMap.entrySet()) {
                resultList.add(entry.getValue());
            }

            resultList.stream().forEach(e -> {
                String fzjgmc = e.get("fzjgmc");
                String cysejmq = e.get("fzjgseftmx_cysejmq");
                // Entries without an amount are skipped, and an entry without a name is totalled
                // under a null key, which HashMap allows.
                if (!StringUtils.isEmpty(cysejmq)) {
                    BigDecimal cysejmqBigDecimal = new BigDecimal(cysejmq);
                    BigDecimal amount = result.get(fzjgmc);
                    if (amount == null) {
                        result.put(fzjgmc, cysejmqBigDecimal);
                    } else {
                        result.put(fzjgmc, amount.add(cysejmqBigDecimal));
                    }
                }
            });
        }
        return result;
    }
}
