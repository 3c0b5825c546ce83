/*
 * Builds the cell-keyed amount map behind a quarterly corporate income tax summary page, filling
 * it in two passes. getQueryAmountMap loads the base cells from profit, adjustment, loss, rate,
 * prior-payment, apportionment-ratio and exemption sources, and takes stored head rows first where
 * they exist. getCalFormulaAmountMap then walks CAL_LIST_ORDER: it fills rule-driven detail rows
 * through handlerMap, sets the small-enterprise flag, works out the row 28 reductions and
 * evaluates the Q_FORMULA_ITEMS expressions with CalculateService. Both passes write into the same
 * caller-supplied map, so the query pass must run first. That map must already hold the numeric
 * businesstype, participation and draftpurpose values that the formulas and ratio lookups read.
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
import java.util.UUID;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.constant.RuleEnginEntityTypeEnum;
import kd.taxc.bdtaxr.common.dto.RuleEngineDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.mq.DeclareTaxType;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tccit.business.apitude.ApitudeMiddService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.engine.refactoring.service.AdjustAmountService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.dto.AdjustAmountDto;
import kd.taxc.tccit.common.dto.SecSeasonalCalcParams;
import kd.taxc.tccit.common.enums.RuleTypeEnum;
import kd.taxc.tccit.common.enums.SjjtDraftTypeEnum;
import kd.taxc.tccit.common.utils.DateRangeUtils;
import kd.taxc.tccit.common.utils.TaxRuleConstantUtils;

public class SecSeasonalCalcSummaryPageService implements IDraftTypeObserver {

    private static final Log logger = LogFactory.getLog(SecSeasonalCalcSummaryPageService.class);
    private static final String SUM_AMOUNT = "sumamount";
    private static final String SBBID = "sbbid";
    private static final String EWBLXH = "ewblxh";
    private static final String TCCIT_QYSDS_JDTBXX = "tccit_qysds_jdtbxx";
    /**
     * Months that are not the last month of a calendar quarter. initSmallType uses them to detect
     * a single-month period that does not close a quarter.
     */
    List<Integer> NOT_END_MONTHS = Lists.newArrayList(1, 2, 4, 5, 7, 8, 10, 11);

    /**
     * Value of the type column that marks stored head rows in the seasonal calc detail entity.
     * getSeasonalCalcDet filters on it, so saved amounts for cells such as 30, 31 and 39 are
     * returned in place of a fresh computation.
     */
    public static final String TYPE_HEAD = "1";

    /**
     * Per-instance record of the distinct dynamic item types seen for each item type, filled by
     * recordDynamicRows.
     */
    private Map<String, List<String>> dynamicItemTypeMap = new HashMap<>(32);
    /**
     * 业务类型
     */
    public static final String BUSSINESS_TYPE = "businesstype";
    /**
     * 是否参与总分
     */
    public static final String PARTICIPATION = "participation";

    /**
     * dataMap key for the small-enterprise flag. initSmallType writes 1 when the enterprise
     * qualifies and 2 when it does not. It writes 0 for single non-quarter-end months under the
     * aysb deadline. getJmsdAmountMap treats only the value 1 as small.
     */
    public static final String SMALL_TYPE_KEY = "isSmallType";

    /**
     * Maps summary cell keys to profit summary type codes. getProfitAmountMap queries by the
     * values, and getQueryAmountMap writes each key as a cell, using zero when no row has that
     * type.
     */
    private static Map<String, String> PROFIT_ITEMS = new HashMap<>();

    /**
     * Maps a cell key to an expression whose braced names are dataMap keys. An expression may only
     * use cells computed earlier in CAL_LIST_ORDER, so any new entry must be placed in that list
     * after its inputs.
     */
    public static final Map<String, String> Q_FORMULA_ITEMS;

    /**
     * Evaluation order for getCalFormulaAmountMap. It mixes formula cells, detail-row keys ending
     * in (X) and SMALL_TYPE_KEY, and each entry must come after every cell it reads.
     */
    public static List<String> CAL_LIST_ORDER;

    // 需要单独计算
    private final List<String> dynamicRows = Arrays.asList("21(X)", "22a(X)", "22b(X)", "22c(X)", "23a(X)", "23b(X)",
            "28(X)", "29(X)");

    /**
     * Maps cells 19 and 19(1) to item numbers of the FdctdywNstz entity. It stays empty until the
     * constructor fills it, and every construction puts the same two entries.
     */
    private static Map<String, String> FDCTDYW_ITEMS;

    static {
        // Sub-rows such as 1(1) and 9(2) are separate profit types. Each profit cell takes the
        // period's bqlje for the type named here.
        PROFIT_ITEMS.put("1", "income");
        PROFIT_ITEMS.put("1(1)", "item2");
        PROFIT_ITEMS.put("1(2)", "item3");
        PROFIT_ITEMS.put("1(3)", "item4");
        PROFIT_ITEMS.put("2", "jcost");
        PROFIT_ITEMS.put("3", "item6");
        PROFIT_ITEMS.put("4", "item7");
        PROFIT_ITEMS.put("5", "item8");
        PROFIT_ITEMS.put("6", "item9");
        PROFIT_ITEMS.put("7", "item10");
        PROFIT_ITEMS.put("8", "item11");
        PROFIT_ITEMS.put("9", "item12");
        PROFIT_ITEMS.put("9(1)", "item12_1");
        PROFIT_ITEMS.put("9(2)", "item12_2");
        PROFIT_ITEMS.put("10", "item13");
        PROFIT_ITEMS.put("11", "item14");
        PROFIT_ITEMS.put("12", "item15");
        PROFIT_ITEMS.put("13", "item16");
        PROFIT_ITEMS.put("14", "item17");
        PROFIT_ITEMS.put("15", "item18");
        PROFIT_ITEMS.put("16", "item19");
        PROFIT_ITEMS.put("17", "item20");

        Q_FORMULA_ITEMS = new HashMap<>();
        // 18 = 15 + 16 - 17. For example, 15=500, 16=20 and 17=70 give 450.
        Q_FORMULA_ITEMS.put("18", "{15}+{16}-{17}");
        Q_FORMULA_ITEMS.put("22", "{22a}+{22b}+{22c}");
        Q_FORMULA_ITEMS.put("jmbase", "{18}+{19}-{20}-{21}-{22}");
        Q_FORMULA_ITEMS.put("23", "{23a}+{23b}");
        // 25 takes 23 and 24 off the same base. For example, 18=450, 19=0, 20=0, 21=50, 22=100,
        // 23=30 and 24=20 give 250.
        Q_FORMULA_ITEMS.put("25", "{18}+{19}-{20}-{21}-{22}-{23}-{24}");

        // 27 is 25 times the rate in 26, with a floor of zero. With 25=250 and 26=0.25 it is
        // 62.50, and a negative 25 gives 0.
        Q_FORMULA_ITEMS.put("27", "max({25}*{26},0)");

        // When draftpurpose is 1, 32 has a floor of zero. For any other value the difference may
        // stay negative.
        Q_FORMULA_ITEMS.put("32", "if({draftpurpose}==1,max({27}-{28}-{29}-{30}-{31},0),{27}-{28}-{29}-{30}-{31})");
        // Cells 33 to 35 are non-zero only when businesstype is 2. 33 is 27-28-29 with a floor of
        // zero, and 34 copies 31.
        Q_FORMULA_ITEMS.put("33", "if({businesstype}==2,max({27}-{28}-{29},0),0)");
        Q_FORMULA_ITEMS.put("34", "if({businesstype}==2,{31},0)");
        // 35 adds the three allocated parts 36, 37 and 38, which is why CAL_LIST_ORDER evaluates
        // 35 after 38.
        Q_FORMULA_ITEMS.put("35", "if({businesstype}==2,{36}+{37}+{38},0)");

        // Under businesstype 2, 36 = 36(2) - 36(3), where 36(3) is the amount already allocated.
        // With draftpurpose 1 a non-positive difference becomes 0. For example, 36(2)=450 and
        // 36(3)=300 give 150.
        Q_FORMULA_ITEMS.put("36",
                "if({businesstype}==2,if({draftpurpose}==0 || ({36(2)}-{36(3)}>0),{36(2)}-{36(3)},0),0)");
        // 36(2) = (33 - 34) * zjgftbl. For example, 33=1000, 34=100 and zjgftbl=0.5 give 450. With
        // draftpurpose 1 a non-positive product becomes 0, while draftpurpose 0 keeps it as is.
        Q_FORMULA_ITEMS.put("36(2)", "if({draftpurpose}==0 || (({33}-{34})*{zjgftbl}>0),({33}-{34})*{zjgftbl},0)");

        Q_FORMULA_ITEMS.put("37",
                "if({businesstype}==2,if({draftpurpose}==0 || ({37(2)}-{37(3)}>0),{37(2)}-{37(3)},0),0)");
        // Same shape as 36(2), but it uses the ratio in 37(1). getQueryAmountMap sets 37(1) to
        // zero for businesstype 1 or participation Y, which makes this cell zero too.
        Q_FORMULA_ITEMS.put("37(2)", "if({draftpurpose}==0 || (({33}-{34})*{37(1)}>0),({33}-{34})*{37(1)},0)");

        Q_FORMULA_ITEMS.put("38",
                "if({businesstype}==2,if({draftpurpose}==0 || ({38(3)}-{38(4)}>0),{38(3)}-{38(4)},0),0)");

        // 38(3) is 0 for businesstype 1. When participation is 1 the base is 33-34. Otherwise the
        // parts already given to 36(2) and 37(2) come off first, e.g. (1000-100-450-90)*0.2 = 72.
        Q_FORMULA_ITEMS.put("38(3)",
                "if({businesstype}==1,0,if({participation}==1,if({draftpurpose}==0 || (({33}-{34})*{dgdlscjybmbl}>0),({33}-{34})*{dgdlscjybmbl},0),if({draftpurpose}==0 || (({33}-{34}-{36(2)}-{37(2)})*{dgdlscjybmbl}>0),({33}-{34}-{36(2)}-{37(2)})*{dgdlscjybmbl},0)))");

        // 40 applies 0.4 times the ratio in 39 to 32 for businesstype 1, or to 35 for businesstype
        // 2. For example, 32=1000 and 39=0.5 give 200. Any other businesstype gives 0.
        Q_FORMULA_ITEMS.put("40", "if({businesstype}==1,{32}*0.4*{39},if({businesstype}==2,{35}*0.4*{39},0))");
        // 41 is the amount left after 40, using the same base as 40. For example, 1000 - 200 gives
        // 800.
        Q_FORMULA_ITEMS.put("41", "if({businesstype}==1,{32}-{40},if({businesstype}==2,{35}-{40},0))");

        // 公式计算顺序
        CAL_LIST_ORDER = Arrays.asList("18", "21(X)", "22a(X)", "22b(X)", "22c(X)", "22", "23a(X)", "23b(X)", "23",
                "25", SMALL_TYPE_KEY, "27", "28(X)", "29(X)", "32", "33", "34", "36(2)", "36", "37(2)", "37",
                "38(3)", "38", "35", "40", "41");

        // Created empty here; the constructor adds the entries.
        FDCTDYW_ITEMS = new HashMap<>();
    }

    /**
     * Static map from a dynamic-row key to the query that feeds it. Each constructor replaces the
     * entries with method references bound to the new instance, so later lookups run on the most
     * recently built instance.
     */
    private static Map<String, BiFunction<List<QFilter>, DraftTypeObjectVo, DynamicObjectCollection>> handlerMap = new HashMap<>();

    /**
     * Puts the same fixed keys on every call, so building more instances never grows either static
     * map. 28(X) gets no handler because getCalFormulaAmountMap computes row 28 another way.
     */
    public SecSeasonalCalcSummaryPageService() {
        FDCTDYW_ITEMS.put("19", "009");
        FDCTDYW_ITEMS.put("19(1)", "001");
        handlerMap.put("21(X)", this::getZczjtx);
        handlerMap.put("22a(X)", this::getMssr);
        handlerMap.put("22b(X)", this::getJjsr);
        handlerMap.put("22c(X)", this::getJjkc);
        handlerMap.put("23a(X)", this::getSdjm);
        handlerMap.put("23b(X)", this::getJszr);
        handlerMap.put("3.X", this::getHdzs3x);
        handlerMap.put("29(X)",this::getDmsdse);
    }

    /**
     * Returns null for a key that has no registered handler. Otherwise it passes the caller's
     * filter list straight to the handler, and the handler may append to it.
     */
    public DynamicObjectCollection getHandlerResult(String funcType, List<QFilter> filters,
                                                    DraftTypeObjectVo draftTypeObjectVo) {
        BiFunction<List<QFilter>, DraftTypeObjectVo, DynamicObjectCollection> handler = handlerMap.get(
                funcType);
        if (handler != null) {
            return handler.apply(filters, draftTypeObjectVo);
        }
        return null;
    }

    /**
     * Builds the org and exact-period filters from customParams, where orgid must be a numeric
     * String and skssqq and skssqz are date strings. A fresh filter list is made on every call
     * because each handler appends its own conditions to it.
     */
    public DynamicObjectCollection getDynamicRows(String funcType, Map<String, Object> customParams) {
        DynamicObjectCollection rows = new DynamicObjectCollection();
        Object orgid = customParams.get("orgid");
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong((String) orgid));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(orgFilter);
        filters.add(startFilter);
        filters.add(endFilter);
        DraftTypeObjectVo draftTypeObjectVo = getDraftTypeObjectVo(customParams);
        return getHandlerResult(funcType, filters, draftTypeObjectVo);
    }

    /**
     * 免税收入
     * @param filters
     * @return
     */
    private DynamicObjectCollection getMssr(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        // Feeds 22a. It keeps only rules with a positive nontaxtotal and aliases that column as
        // total, the column initDynamicRows sums.
        QFilter filter = new QFilter("nontaxtotal", ">", 0);
        filters.add(filter);
        DynamicObjectCollection nontaxSummary = QueryServiceHelper.query(
                draftTypeObjectVo.getYjNontax().getNumber(),
                "rule.name as name,rule.id as ruleid ,nontaxtotal as total", filters.toArray(new QFilter[0]));
        return nontaxSummary;
    }

    /**
     * Feeds 22b. It selects rules with a positive treducedtotal from the YjTreduced entity,
     * returned as name, ruleid and total.
     */
    private DynamicObjectCollection getJjsr(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("treducedtotal", ">", 0);
        filters.add(filter);
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getYjTreduced().getNumber(),
                "rule.name as name,rule.id as ruleid,treducedtotal as total", filters.toArray(new QFilter[0]));
        return genericObjects;
    }

    /**
     * Feeds 23a. The rows are ordered by discounttype because resetDynRow caps them in sequence
     * against the remaining base, so earlier discount types keep their full amounts first.
     */
    private DynamicObjectCollection getSdjm(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("incredtotal", ">", 0);
        filters.add(filter);
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getYjIncred().getNumber(),
                "rule.name as name,rule.id as ruleid,incredtotal as total,discounttype", filters.toArray(new QFilter[0]), "discounttype");
        return genericObjects;
    }

    /**
     * Feeds 23b from the monthly non-tax summary rows of type 4 that have positive totals. These
     * rows carry only name and total, with no ruleid.
     */
    private DynamicObjectCollection getJszr(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("nontaxtotal", ">", 0);
        QFilter type = new QFilter("type", "=", "4");
        filters.add(filter);
        filters.add(type);
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getNontaxSummaryM().getNumber(),
                "rulename as name,nontaxtotal as total", filters.toArray(new QFilter[0]));
        return genericObjects;
    }

    /**
     * 加计扣除
     * @param filters
     * @return
     */
    private DynamicObjectCollection getJjkc(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        // Same source as getJszr but with type 5, ordered by serialno and feeding 22c.
        QFilter filter = new QFilter("nontaxtotal", ">", 0);
        QFilter type = new QFilter("type", "=", "5");
        filters.add(filter);
        filters.add(type);
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getNontaxSummaryM().getNumber(),
                "rulename as name,nontaxtotal as total", filters.toArray(new QFilter[0]), "serialno");
        return genericObjects;
    }

    /**
     * 折旧抵扣
     * @param filters
     * @return
     */
    private DynamicObjectCollection getZczjtx(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        // Feeds 21 from asset acceleration rows. Total is first selected as xsjszjyhjsdzjje and
        // then replaced by the difference below.
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getAssertAcce().getNumber(),
                "rule.name as name,rule.id as ruleid,xsjszjyhjsdzjje,zzzjje,xsjszjyhjsdzjje as total ",
                filters.toArray(new QFilter[0]));
        if (!CollectionUtils.isEmpty(genericObjects)) {
            // Drops every row whose xsjszjyhjsdzjje does not exceed zzzjje, so only positive
            // differences reach row 21.
            genericObjects.removeIf(obj -> obj.getBigDecimal("xsjszjyhjsdzjje").subtract(obj.getBigDecimal("zzzjje")).compareTo(BigDecimal.ZERO) <= 0);
            for (DynamicObject genericObject : genericObjects) {
                // Total becomes the difference; for example, 120 and 100 give 20.
                BigDecimal subtract = genericObject.getBigDecimal("xsjszjyhjsdzjje").subtract(genericObject.getBigDecimal("zzzjje"));
                genericObject.set("total", subtract);
            }
        }
        return genericObjects;
    }

    /**
     * Registered under 3.X. Unlike the other handlers it loads full business objects, which keeps
     * the rule reference, and copies them into a new collection.
     */
    private DynamicObjectCollection getHdzs3x(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter nontaxtotal = new QFilter("nontaxtotal", ">", 0);
        filters.add(nontaxtotal);
        DynamicObject[] load = BusinessDataServiceHelper.load(draftTypeObjectVo.getYjNontax().getNumber(),
                "nontaxtotal as total,rule", filters.toArray(new QFilter[0]));
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Collections.addAll(collection,load);
        return collection;
    }

    /**
     * Feeds 29 with rules whose zysbtze is positive. initDynamicRows then bounds the summed 29
     * against 27 - 28.
     */
    private DynamicObjectCollection getDmsdse(List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("zysbtze", ">", 0);
        filters.add(filter);
        DynamicObjectCollection genericObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getDmsdse().getNumber(),
                "rule.name as name,rule.id as ruleid,zysbtze as total", filters.toArray(new QFilter[0]));
        return genericObjects;
    }

    /**
     * Keeps each item type's list free of duplicates. The first dynamic item type creates the
     * list, later new ones are appended, and repeats are ignored.
     */
    public void recordDynamicRows(String itemType, String dynamicitemtype) {
        List<String> list = dynamicItemTypeMap.get(itemType);
        if (CollectionUtils.isEmpty(list)) {
            dynamicItemTypeMap.put(itemType, Lists.newArrayList(dynamicitemtype));
        }
        else if (!list.contains(dynamicitemtype)) {
            list.add(dynamicitemtype);
            dynamicItemTypeMap.put(itemType, list);
        }
    }

    // 公式计算
    public Map<String, BigDecimal> getCalFormulaAmountMap(SecSeasonalCalcParams params,
                                                          DraftTypeObjectVo draftTypeObjectVo,
                                                          Map<String, BigDecimal> dataMap,
                                                          Map<String, DynamicObjectCollection> dynamicRowsMap,
                                                          Map<String, Object> customParams) {
        // Each key may pass more than one branch below. SMALL_TYPE_KEY and the (X) keys get no
        // formula because Q_FORMULA_ITEMS has no entry for them, and formula cells fill in after
        // their detail rows.
        for (String cellKey : CAL_LIST_ORDER) {
            // 计算小型微利企业
            if (SMALL_TYPE_KEY.equals(cellKey)) {
                // Must run after 25, whose value it compares against the small-enterprise limit,
                // and before 27 and 28(X), which read the flag.
                initSmallType(params, draftTypeObjectVo, dataMap);
            }
            if ("28(X)".equals(cellKey)) {
                // 28(X) is in dynamicRows but has no handler. getJmsdAmountMap fills 28 and its
                // sub-cells, and the continue stops initDynamicRows from running for this key.
                getJmsdAmountMap(params, draftTypeObjectVo, dataMap);
                continue;
            }
            if (dynamicRows.contains(cellKey)) {
                // Queries the detail rows and stores them in dynamicRowsMap. Their total goes
                // under the key without (X); for example, the 22a(X) rows sum into 22a.
                initDynamicRows(cellKey, customParams, dataMap, dynamicRowsMap);
            }
            if (Q_FORMULA_ITEMS.containsKey(cellKey)) {
                String formula = Q_FORMULA_ITEMS.get(cellKey);
                logger.info("总览表表间公式计算。cellkey:{},formula:{}", cellKey, formula);
                if (StringUtil.isNotBlank(formula)) {
                    BigDecimal amount = CalculateService.calculateExpress(formula, dataMap);
                    // Each result is rounded half-up to two places before it is stored, so later
                    // formulas read the rounded value.
                    amount = amount.setScale(2, RoundingMode.HALF_UP);
                    dataMap.put(cellKey, amount);
                }
            }
        }
        return dataMap;
    }

    /**
     * Copies a stored head row's sumamount for itemno into dataMap at two places. It returns true
     * only when such a row exists.
     */
    private boolean calExistData(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo,
                                 Map<String, BigDecimal> dataMap, String itemno) {
        DynamicObject object = getSeasonalCalcDet(params.getOrgFilter(), params.getSkssqqFilter(),
                params.getSkssqzFilter(), new QFilter("itemtype", "=", itemno), TYPE_HEAD, draftTypeObjectVo);
        if (object != null) {
            BigDecimal amount = object.getBigDecimal(SUM_AMOUNT).setScale(2, RoundingMode.HALF_UP);
            dataMap.put(itemno, amount);
            return true;
        }
        return false;
    }

    /**
     * When the handler returns nothing or no handler exists, dynamicRowsMap comes back unchanged
     * and the row's total cell is not written.
     */
    private Map<String, DynamicObjectCollection> initDynamicRows(String dynamicRow,
                                                                 Map<String, Object> customParams,
                                                                 Map<String, BigDecimal> data,
                                                                 Map<String, DynamicObjectCollection> dynamicRowsMap) {
        if (data == null) {
            data = new HashMap<>(0);
        }
        DynamicObjectCollection rows = getDynamicRows(dynamicRow, customParams);
        if (CollectionUtils.isEmpty(rows)) {
            return dynamicRowsMap;
        }
        // Caps the 23a rows in order, so their sum never exceeds jmbase.
        if ("23a(X)".equals(dynamicRow)) {
            BigDecimal jmbase = getJmbase(data);
            rows = resetDynRow(rows, jmbase);
        }
        // 23b shares whatever base 23a left. For example, jmbase 100 with 23a=60 leaves 40 for the
        // 23b rows.
        if ("23b(X)".equals(dynamicRow)) {
            BigDecimal jmbase = getJmbase(data);
            jmbase = jmbase.subtract(data.getOrDefault("23a", BigDecimal.ZERO));
            rows = resetDynRow(rows, jmbase);
        }
        // The rows for 29 are discarded when 27 does not exceed 28, so 29 ends at zero.
        if ("29(X)".equals(dynamicRow)) {
            BigDecimal dmBase = data.getOrDefault("27", BigDecimal.ZERO).subtract(data.getOrDefault("28", BigDecimal.ZERO));
            if (dmBase.compareTo(BigDecimal.ZERO) <= 0) {
                rows = new DynamicObjectCollection();
            }
        }
        dynamicRowsMap.put(dynamicRow, rows);
        if (data != null) {
            // Each row total is rounded before summing. For example, 10.004 and 10.004 give 20.00,
            // where rounding the sum 20.008 would give 20.01.
            BigDecimal total = rows.stream().map(s -> s.getBigDecimal("total").setScale(2, RoundingMode.HALF_UP)).reduce(BigDecimal.ZERO, BigDecimal::add);
            data.put(dynamicRow.replace("(X)", ""), total.setScale(2, RoundingMode.HALF_UP));
            if ("29(X)".equals(dynamicRow)) {
                // 29 is then bounded as max(0, min(27-28, 10% of the row total)). With 27=1000,
                // 28=200 and rows summing to 5000 it becomes min(800, 500) = 500.
                total = CalculateService.calculateExpress("max(0, min({27}-{28}, {29}*0.1))", data);
                data.put("29", total.setScale(2, RoundingMode.HALF_UP));
            }
        }
        return dynamicRowsMap;
    }

    /**
     * Sets SMALL_TYPE_KEY by testing, in this order, the deadline and month, the business type,
     * the branch org pattern, and finally the headcount, assets and row 25 limits.
     */
    private void initSmallType(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo, Map<String, BigDecimal> dataMap) {
        BigDecimal row25 = dataMap.get("25");
        String orgid = String.valueOf(params.getOrgId());
        String skssqq = DateUtils.format(params.getSkssqq());
        String skssqz = DateUtils.format(params.getSkssqz());
        String draftpurpose = params.getDraftpurpose();

        DynamicObject qysdsCard = OrgGroupService.getQysdsCard(orgid);
        String deadline = "";
        if (qysdsCard != null) {
            deadline = qysdsCard.getString("deadline");
        }
        // startMonth equals endMonth only for a single-month period. Under deadline aysb, a month
        // such as 5 gets flag 0 and skips every size test.
        int startMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqq));
        int endMonth = DateUtils.getMonthOfDate(DateUtils.stringToDate2(skssqz));
        boolean notEndMonth = startMonth == endMonth && NOT_END_MONTHS.contains(startMonth);
        if ("aysb".equals(deadline) && notEndMonth) {
            dataMap.put(SMALL_TYPE_KEY, BigDecimal.ZERO);
            return;
        }
        // businesstype is read from dataMap as a number and compared as text. When it is absent it
        // becomes 0, which matches neither 3 nor 1.
        String businesstype = String.valueOf(dataMap.getOrDefault(BUSSINESS_TYPE, BigDecimal.ZERO).intValue());
        if ("3".equals(businesstype)) {
            dataMap.put(SMALL_TYPE_KEY, new BigDecimal(2));
            return;
        }
        // For businesstype 1, an org whose orgpattern name equals the localized label is set to 2
        // without any size test.
        if ("1".equals(businesstype)) {
            Long orgId = Long.parseLong(orgid);
            DynamicObject org = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
            DynamicObject orgpatternDy = org.getDynamicObject("orgpattern");
            if (Objects.nonNull(orgpatternDy)) {
                String orgpattern = orgpatternDy.getString("name");
                // 分公司
                if (kd.taxc.bdtaxr.common.util.string.StringUtil.equals(ResManager.loadKDString("分公司",
                        "SmallMicroEnterprisePlugin_0", "taxc-tccit", new Object[0]), orgpattern)) {
                    logger.info("小型微利企业判断分支1");
                    dataMap.put(SMALL_TYPE_KEY, new BigDecimal(2));
                    return;
                }
            }
        }
        // 从业人数
        BigDecimal people = initAvg(orgid, skssqq, skssqz, "people", draftTypeObjectVo, draftpurpose).setScale(0,
                RoundingMode.HALF_UP);
        // 资产总额
        BigDecimal assets = initAvg(orgid, skssqq, skssqz, "assets", draftTypeObjectVo, draftpurpose).multiply(new BigDecimal("10000"));

        // people is the rounded average headcount. assets is the average times 10000, so an
        // average of 4000 becomes 40,000,000.
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(orgid),
                DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), draftpurpose);
        boolean isNotLimit = policy != null && Boolean.FALSE.equals(policy.getBoolean("illegal"));

        // All four tests must pass: the policy exists and is not flagged illegal, people is at
        // most 300, assets is at most 50,000,000 and row 25 is at most 3,000,000. Any failure
        // gives 2.
        Boolean matchSmallType = isNotLimit
                && people.compareTo(new BigDecimal("300")) <= 0
                && assets.compareTo(new BigDecimal("50000000")) <= 0
                && row25.compareTo(new BigDecimal("3000000")) <= 0;
        logger.info("小型微利企业判断分支2" + matchSmallType);
        dataMap.put(SMALL_TYPE_KEY, (matchSmallType ? BigDecimal.ONE : new BigDecimal(2)));
    }

    /**
     * Averages a start-and-end figure over the quarters of the year so far. currentAvg holds the
     * current quarter's start plus end, and sbbAvg adds the earlier quarters' declared values. The
     * divisor is twice the number of quarters counted, rounded to two places.
     */
    public BigDecimal initAvg(String orgid, String skssqq, String skssqz, String flag, DraftTypeObjectVo draftTypeObjectVo, String draftpurpose) {
        BigDecimal result = BigDecimal.ZERO;
        String quarter = DateRangeUtils.getQuarter(skssqq, skssqz);
        BigDecimal currentAvg = getCurrentAvg(orgid, skssqq, skssqz, flag, draftTypeObjectVo, draftpurpose);
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgid));
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        // year is the first four characters, so skssqq must be a string that begins with the year.
        String year = skssqq.substring(0, 4);
        String busRegistrationQuarter = getBusRegistrationQuarter(orgid, year);

        // In the first quarter only the current pair counts; for example, 100 + 120 over 2 gives
        // 110.00.
        if ("quarter1".equals(quarter)) {
            result = currentAvg.divide(new BigDecimal("2"), 2, RoundingMode.HALF_UP);
        }
        else if ("quarter2".equals(quarter)) {
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("4");
            // Registering in this quarter means there is no earlier quarter to add, so only the
            // current pair is averaged, over 2.
            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            }
            else {
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            // For example, earlier rows summing 220 plus a current 230, over 4, give 112.50.
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        }
        else if ("quarter3".equals(quarter)) {
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("6");
            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            }
            else if ("quarter2".equals(busRegistrationQuarter)) {
                // Registered in the second quarter: only the values fetched through the
                // two-argument getEwblxh are added, and two quarters' pairs are averaged over 4.
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,
                        DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            }
            else {
                // Registered before this year or in the first quarter: the earlier rows are added
                // and the total is divided by 6.
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        }
        else if ("quarter4".equals(quarter)) {
            BigDecimal sbbAvg = BigDecimal.ZERO;
            BigDecimal divide = new BigDecimal("8");
            if (quarter.equals(busRegistrationQuarter)) {
                divide = new BigDecimal("2");
            }
            else if ("quarter3".equals(busRegistrationQuarter)) {
                // Registered in the third quarter: two quarters' pairs are averaged over 4. A
                // second-quarter registration uses 6 below, and any other case uses 8.
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,
                        DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("4");
            }
            else if ("quarter2".equals(busRegistrationQuarter)) {
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag,
                        DateRangeUtils.getEwblxh(quarter, busRegistrationQuarter));
                divide = new BigDecimal("6");
            }
            else {
                sbbAvg = getAvg(new QFilter[]{orgFilter,
                        DateRangeUtils.getDateQFilter(quarter, year), typeFilter}, flag, DateRangeUtils.getEwblxh(quarter));
            }
            result = sbbAvg.add(currentAvg).divide(divide, 2, RoundingMode.HALF_UP);
        }
        // A quarter string other than quarter1 to quarter4 returns zero.
        return result;
    }

    private String getBusRegistrationQuarter(String orgid, String year) {
        // Returns the quarter of the registration time only when it falls in the given year.
        // Otherwise it returns an empty string, and on a failed lookup it also logs the message.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(orgid));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            Date registertime = result.getData().getDate("registertime");
            int yearOfDate = registertime == null ? 0 : DateUtils.getYearOfDate(registertime);
            if (yearOfDate == Integer.parseInt(year)) {
                return DateRangeUtils.getQuarter(DateUtils.format(registertime), DateUtils.format(registertime));
            }
        }
        else {
            logger.info("获取企业登记时间失败，失败原因：" + result.getMessage());
        }
        return "";
    }

    /**
     * Takes the alias column from the first row returned. A null or empty result gives zero.
     */
    private BigDecimal getSum(String entityName, String selectFields, QFilter[] filters, String alias) {
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
        BigDecimal result = (query == null || query.size() == 0) ? BigDecimal.ZERO
                : query.get(0).getBigDecimal(alias);
        return result;
    }

    /**
     * Finds the declaration id first and then sums cyrs for the people flag, or zcze for any other
     * flag. The sum covers the quarterly detail rows whose ewblxh is in itemNos.
     */
    private BigDecimal getAvg(QFilter[] qFilters, String flag, List<String> itemNos) {
        QFilter sbbIdFilter = new QFilter(SBBID, "=", getSbbid(qFilters));
        QFilter itemFilter = new QFilter(EWBLXH, "in", itemNos);
        String field = flag.equals("people") ? "cyrs" : "zcze";
        return getSum(TCCIT_QYSDS_JDTBXX, "sum(" + field + ") as " + field, new QFilter[]{sbbIdFilter, itemFilter},
                field);
    }

    /**
     * Returns the id of the first tcvat_nsrxx row that matches the filters.
     */
    private String getSbbid(QFilter[] qFilterArr) {
        DynamicObjectCollection temp = QueryServiceHelper.query("tcvat_nsrxx", " * ", qFilterArr);
        if (null != temp && temp.size() > 0) {
            return temp.get(0).getString("id");
        }
        return "";
    }

    /**
     * For people, returns the policy's sospersonnum plus eospersonnum, or zero without a policy.
     * For assets, returns the sum of bjamount over the period's YjAssets rows. Any other flag
     * gives zero.
     */
    private BigDecimal getCurrentAvg(String orgid, String skssqq, String skssqz, String flag,
                                     DraftTypeObjectVo draftTypeObjectVo, String draftpurpose) {
        if (flag.equals("people")) {
            DynamicObject dynamicObject = SeasonalPolicyService.getPolicy(Long.valueOf(orgid),
                    DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz), draftpurpose);
            BigDecimal result = BigDecimal.ZERO;
            if (dynamicObject == null) {
                return result;
            }
            result = dynamicObject.getBigDecimal("sospersonnum")
                    .add(dynamicObject.getBigDecimal("eospersonnum"));
            return result;
        }
        else if (flag.equals("assets")) {
            QFilter q1 = new QFilter("skssqq", "=", DateUtils.stringToDate(skssqq));
            QFilter q2 = new QFilter("skssqz", "=", DateUtils.stringToDate(skssqz));
            QFilter q3 = new QFilter("org", "=", Long.valueOf(orgid));
            DynamicObjectCollection assetsSummary = QueryServiceHelper.query(
                    draftTypeObjectVo.getYjAssets().getNumber(),
                    "bqamount,bjamount", new QFilter[]{q1, q2, q3});
            BigDecimal result = BigDecimal.ZERO;
            if (CollectionUtils.isEmpty(assetsSummary)) {
                return result;
            }

            result = assetsSummary.stream().map(s -> s.getBigDecimal("bjamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
            return result;
        }
        return BigDecimal.ZERO;
    }

    // 构造查询项数据
    public Map<String, BigDecimal> getQueryAmountMap(SecSeasonalCalcParams params,
                                                     DraftTypeObjectVo draftTypeObjectVo,
                                                     Map<String, BigDecimal> dataMap) {
        String businesstype = params.getBusinesstype();
        // 是否参与总分
        String participation = params.getParticipation();
        // 利润汇总表数据
        Map<String, BigDecimal> profitAmountMap = getProfitAmountMap(params, draftTypeObjectVo);
        for (Map.Entry<String, String> entry : PROFIT_ITEMS.entrySet()) {
            // Profit types missing from the query result default to zero.
            dataMap.put(entry.getKey(), profitAmountMap.getOrDefault(entry.getValue(), BigDecimal.ZERO));
        }
        Map<String, BigDecimal> fdctdywAmountMap = getFdctdywAmountMap(params, draftTypeObjectVo);
        for (Map.Entry<String, String> entry : FDCTDYW_ITEMS.entrySet()) {
            dataMap.put(entry.getKey(), fdctdywAmountMap.getOrDefault(entry.getValue(), BigDecimal.ZERO));
        }
        BigDecimal zeroratinginAmount = getZeroratinginAmount(params, draftTypeObjectVo);
        // 20 has a floor of zero, so a negative sum is stored as 0.
        dataMap.put("20", (zeroratinginAmount.compareTo(BigDecimal.ZERO) > 0 ? zeroratinginAmount : BigDecimal.ZERO));
        // 弥补亏损
        BigDecimal recoupDeficitAmount = getRecoupDeficitAmount(params, draftTypeObjectVo);
        dataMap.put("24", recoupDeficitAmount);
        // 税率
        BigDecimal taxRate = getTaxRate(params);
        dataMap.put("26", taxRate);
        // 实际已缴纳所得税额
        BigDecimal sjyjnsdse = getSjyjnsdse(params, draftTypeObjectVo);
        dataMap.put("30", sjyjnsdse);
        // 特定业务预缴所得税额
        BigDecimal tdywyjsdse = getTdywsds(params,draftTypeObjectVo);
        dataMap.put("31", tdywyjsdse);
        // 总机构分摊比例
        BigDecimal zjgfbbl = getFpbl(params);
        // The ratios are kept at 10 places so that the products in 36(2) to 38(3) are rounded to
        // two places only once.
        dataMap.put("36(1)", zjgfbbl.setScale(10, RoundingMode.HALF_UP));
        // 当期总机构分摊比例
        BigDecimal zjgftbl = gettZjgftbl(params, draftTypeObjectVo, dataMap);
        // zjgftbl is the ratio used by formula 36(2). It differs from 36(1) when the org
        // participates or has businesstype 1.
        dataMap.put("zjgftbl", zjgftbl.setScale(10, RoundingMode.HALF_UP));
        // 政策公式项
        Map<String, BigDecimal> policyData = getPolicyData(params, draftTypeObjectVo);
        // 财政集中分配比例
        BigDecimal czjzfpbl = policyData.getOrDefault("czjzfpbl", BigDecimal.ZERO);
        // 37(1) is zero for businesstype 1 or participation Y. Here both values are read as
        // strings from params, while the formulas read numeric values from dataMap.
        BigDecimal amount37_1 = ("1".equals(businesstype) || "Y".equals(participation)) ? BigDecimal.ZERO : czjzfpbl;
        dataMap.put("37(1)", amount37_1.setScale(10, RoundingMode.HALF_UP));
        // 全部分支机构分摊比例
        BigDecimal qbfzjgftbl = policyData.getOrDefault("qbfzjgftbl", BigDecimal.ZERO);
        BigDecimal amount38_1 = "1".equals(businesstype) ? BigDecimal.ZERO : qbfzjgftbl;
        dataMap.put("38(1)", amount38_1.setScale(10, RoundingMode.HALF_UP));
        // 当期独立生产经营部门分摊比例
        BigDecimal dlscjybmbl = getDlscjybmfpbl(params, draftTypeObjectVo);
        // dgdlscjybmbl is the ratio read by formula 38(3) and is stored for every businesstype,
        // while 38(2) is zeroed for type 1.
        dataMap.put("dgdlscjybmbl", dlscjybmbl);
        BigDecimal amount38_2 = "1".equals(businesstype) ? BigDecimal.ZERO : dlscjybmbl.setScale(10,
                RoundingMode.HALF_UP);
        dataMap.put("38(2)", amount38_2);
        // 已分摊金额
        Map<String, BigDecimal> ftseMap = getDataMap(params, draftTypeObjectVo);
        if (ftseMap != null) {
            // The amounts already allocated, 36(3), 37(3) and 38(4), are subtracted in formulas
            // 36, 37 and 38.
            dataMap.putAll(ftseMap);
        }
        //免征减征
        BigDecimal amount39 = getMzAmount(params, draftTypeObjectVo);
        // 39 holds a ratio, not an amount; formula 40 multiplies by it.
        dataMap.put("39", amount39);
        return dataMap;
    }

    // 查询并设置减免项的数据
    private Map<String, BigDecimal> getJmsdAmountMap(SecSeasonalCalcParams params,
                                                     DraftTypeObjectVo draftTypeObjectVo,
                                                     Map<String, BigDecimal> dataMap) {
        // Fills 28 and its sub-cells from either the small-enterprise tiers or the policy's
        // qualification entries. It also keeps the intermediate qualification table in step with
        // those amounts.
        ApitudeMiddService apitudeMiddService = new ApitudeMiddService(draftTypeObjectVo);
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        Long orgid = params.getOrgId();
        BigDecimal smallType = dataMap.get(SMALL_TYPE_KEY);
        // 小型微利企业
        boolean isSmall = smallType.compareTo(BigDecimal.ONE) == 0;
        List<String> extendsList = new ArrayList<>(16);
        // 非小型微利企业按季度政策的资质明细计算
        if (!isSmall) {
            // Non-small path: the reductions come from the qualification entries of the seasonal
            // policy that matches the org, the exact period and draftpurpose.
            QFilter q1 = new QFilter("startdate", "=", skssqq);
            QFilter q2 = new QFilter("enddate", "=", skssqz);
            QFilter q3 = new QFilter("orgid", "=", orgid);
            QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", params.getDraftpurpose());
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "id",
                    new QFilter[]{q1, q2, q3,draftpurposeFilter});
            if (dynamicObject == null) {
                // Without a policy it returns early, so 28 keeps whatever value it already had.
                return dataMap;
            }
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dynamicObject.getLong("id"),
                    EntityMetadataCache.getDataEntityType("tccit_seasonal_policy"));

            String suittype = object == null ? "" : object.getString("suittype");
            DynamicObjectCollection apitudeEntryEntity = object == null ? new DynamicObjectCollection() :
            object.getDynamicObjectCollection("apitudeentryentity");
            BigDecimal row25 = dataMap.getOrDefault("25",BigDecimal.ZERO);
            BigDecimal row26 = dataMap.getOrDefault("26",BigDecimal.ZERO);
            BigDecimal row27 = dataMap.getOrDefault("27",BigDecimal.ZERO);
            if (!CollectionUtils.isEmpty(apitudeEntryEntity)) {
                // Each intermediate row becomes cell 28(itemno), so itemno 3 gives 28(3), and its
                // key is recorded for the total.
                DynamicObjectCollection middApitudeTable = apitudeMiddService.createMiddApitudeTableNew(skssqq,
                        skssqz, String.valueOf(orgid), apitudeEntryEntity,suittype,row25,row26,row27);
                if (!CollectionUtils.isEmpty(middApitudeTable)) {
                    middApitudeTable.stream().forEach(s -> {
                        String cell = "28(" + s.getInt("itemno") + ")";
                        extendsList.add(cell);
                        dataMap.put(cell, s.getBigDecimal(SUM_AMOUNT).setScale(2, RoundingMode.HALF_UP));
                    });
                }
            }
            else {
                // When there are no entries, the period's intermediate qualification rows are
                // cleared.
                apitudeMiddService.clearMiddApitude(orgid, skssqq, skssqz);
            }
        }
        else {
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal row25 = dataMap.getOrDefault("25", BigDecimal.ZERO);
            // Both rates come from assist parameters for the calendar year of skssqq, and each
            // defaults to zero.
            BigDecimal xxwRate = getRate(String.valueOf(orgid), "XXWQYYHSL", skssqq);
            BigDecimal xwRate = getRate(String.valueOf(orgid), "XWQYYHSL", skssqq);
            // Only 0 < row25 <= 3,000,000 gives a reduction; any other row25 leaves 28(1) at zero.
            if (!(!isSmall || row25.compareTo(BigDecimal.ZERO) <= 0 ||
                    row25.compareTo(new BigDecimal("3000000")) > 0)) {
                // Lower tier example: 800,000 with XXWQYYHSL 0.05 gives 800,000 * (0.25 - 0.05) =
                // 160,000.
                if (row25.compareTo(new BigDecimal("1000000")) < 0) {
                    // 减免金额 = 应纳税所得额 *（25% - XXWQYYHSL）
                    amount = row25.multiply(new BigDecimal("0.25").subtract(xxwRate)).setScale(2,
                            RoundingMode.HALF_UP);
                }
                else {
                    // 减免金额 = 应纳税所得额*25% - 超过100万元部分*XWQYYHSL - 100万元*XXWQYYHSL
                    amount = (row25.multiply(new BigDecimal("0.25"))
                            .subtract(row25.subtract(new BigDecimal("1000000")).multiply(xwRate)))
                            .subtract(new BigDecimal("1000000").multiply(xxwRate))
                            .setScale(2, RoundingMode.HALF_UP);
                }
            }
            // Upper tier example: 2,000,000 with XWQYYHSL 0.10 and XXWQYYHSL 0.05 gives 500,000 -
            // 100,000 - 50,000 = 350,000.
            amount = amount.setScale(2, RoundingMode.HALF_UP);
            dataMap.put("28(1)", amount);
            // The small path always records its single amount in the intermediate table, even when
            // the amount is zero.
            apitudeMiddService.createMiddApitudeTable(skssqq, skssqz, String.valueOf(orgid), amount);
        }
        // 减免所得税额
        BigDecimal amount28 = BigDecimal.ZERO;
        // Row 28 takes 28(1) plus every other 28(n) cell written on the non-small path.
        BigDecimal amount28_1 = dataMap.getOrDefault("28(" + 1 + ")", BigDecimal.ZERO);
        amount28 = amount28.add(amount28_1);
        for (String cell : extendsList) {
            if (!"28(1)".equals(cell)) {
                amount28 = amount28.add(dataMap.getOrDefault(cell, BigDecimal.ZERO));
            }
        }
        // For example, 28(1)=0 with 28(3)=400 and 28(5)=100 gives 28=500.00.
        dataMap.put("28", amount28.setScale(2, RoundingMode.HALF_UP));
        return dataMap;
    }

    /**
     * Takes the first value of the assist parameter within the calendar year that contains the
     * date. It returns zero when there is none.
     */
    private BigDecimal getRate(String orgId, String code, Date year) {
        String firstDateOfYear = DateUtils.format(DateUtils.getFirstDateOfYear(year));
        String lastDateOfYear = DateUtils.format(DateUtils.getLastDateOfYear(year));
        List<String> deductionRateList = AssistService.queryAssistParams(code, orgId, firstDateOfYear, lastDateOfYear);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO : new BigDecimal(deductionRateList.get(0));
    }

    // 利润汇总表
    private Map<String, BigDecimal> getProfitAmountMap(SecSeasonalCalcParams params,
                                                       DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        QFilter typeFilter = new QFilter("type", "in", PROFIT_ITEMS.values());
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getYjProfits().getNumber(),
                "id,type,bqfse,bqlje", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter});
        // Expects one row per type, because a duplicate key makes Collectors.toMap throw
        // IllegalStateException. Each value is bqlje rounded to two places.
        return dynamicObjects.stream().collect(
                Collectors.toMap(obj -> obj.getString("type"),
                        obj -> obj.getBigDecimal("bqlje").setScale(2, RoundingMode.HALF_UP)));
    }

    private Map<String, BigDecimal> getFdctdywAmountMap(SecSeasonalCalcParams params,
                                                        DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        QFilter numberFilter = new QFilter("itemnumber", "in", FDCTDYW_ITEMS.values());
        DynamicObjectCollection objects = QueryServiceHelper.query(
                draftTypeObjectVo.getFdctdywNstz().getNumber(), "bnljje,itemnumber",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, numberFilter});
        // Keys are item numbers and values are bnljje rounded to two places. A repeated itemnumber
        // makes Collectors.toMap throw IllegalStateException.
        return objects.stream().collect(Collectors.toMap(obj -> obj.getString("itemnumber"),
                obj -> obj.getBigDecimal("bnljje").setScale(2, RoundingMode.HALF_UP)));
    }

    private BigDecimal getZeroratinginAmount(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        // Sums zeroratinginamount over the period's rows. With no result row it returns zero.
        DynamicObject objects = QueryServiceHelper.queryOne(draftTypeObjectVo.getZeroratingin().getNumber(),
                "sum(zeroratinginamount) as zeroratinginamount", new QFilter[]{orgFilter, skssqqFilter, skssqzFilter});
        return objects == null ? BigDecimal.ZERO
                : objects.getBigDecimal("zeroratinginamount").setScale(2, RoundingMode.HALF_UP);
    }

    // 弥补亏损
    private BigDecimal getRecoupDeficitAmount(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        // Reads only the item9 line of the period's loss-recovery data; zero when that line is
        // missing.
        QFilter lineFilter = new QFilter("item", "=", "item9");
        DynamicObject object = QueryServiceHelper.queryOne(draftTypeObjectVo.getRecoupDeficit().getNumber(), "amount",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, lineFilter});
        BigDecimal result = object != null ? object.getBigDecimal("amount").setScale(2, RoundingMode.HALF_UP)
                : BigDecimal.ZERO;
        return result;
    }

    private BigDecimal getTaxRate(SecSeasonalCalcParams params) {
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        // 税率
        String rate = getSmallRate(skssqq, skssqz, "SYSL");
        // The assist value is a percentage, so 25 becomes 0.25.
        BigDecimal taxRate = new BigDecimal(rate).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP);
        return taxRate;
    }

    private String getSmallRate(Date skssqq, Date skssqz, String number) {
        // Matches the assist entry whose date range covers the whole period. An entry with no end
        // date counts as still open.
        DynamicObject object = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1 as value", new QFilter[] {
                new QFilter("number", "=", number),
                new QFilter("entryentity.startdate", "<=", skssqq), new QFilter("entryentity.enddate", ">=", skssqz).or("entryentity.enddate","is null",null)});
        return object.getString("value");
    }

    // 实际已缴纳所得税额
    private BigDecimal getSjyjnsdse(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        String draftpurpose = params.getDraftpurpose();
        params.getOrgId();
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        // A stored head row for 30 takes first place over every derivation below.
        DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter,
                new QFilter("itemtype", "=", "30"), TYPE_HEAD, draftTypeObjectVo);
        if (object == null) {
            boolean isNewDraftDate = DateUtils.stringToDate2("2025-09-30").compareTo(skssqz) <= 0;
            // For nssb the amount comes from the previous period's declaration. Other purposes sum
            // the prior period's detail cells through getsjSdse.
            if ("nssb".equals(draftpurpose)) {
                // 年度首期无上期数据
                if (DateUtils.format(skssqq).equals(DateUtils.format(DateUtils.getFirstDateOfYear(skssqq)))) {
                    return BigDecimal.ZERO;
                }
                else {
                    // 取上期已申报的申报表
                    List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
                    // Only declarations of the previous period with paystatus paid or nopay count,
                    // and the first one found supplies the id.
                    QFilter dateFilter = new QFilter("skssqq", "=",
                            DateUtils.stringToDate(DateUtils.format(dateList.get(0))))
                            .and(new QFilter("skssqz", "=",
                                    DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
                    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
                    QFilter paystatusFilter = new QFilter("paystatus", "in", Lists.newArrayList("paid", "nopay"));
                    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                            new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
                    if (CollectionUtils.isEmpty(objects)) {
                        return BigDecimal.ZERO;
                    }
                    QFilter sbbidFilter = new QFilter("sbbid", "=", objects.get(0).getString("id"));

                    DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb",
                            "tdywyjzsdse,zjgbqftybtsdse,fsjybsdse,sjyyjsdse,ybtsdse", new QFilter[]{sbbidFilter});
                    if (CollectionUtils.isEmpty(results)) {
                        return BigDecimal.ZERO;
                    }
                    else {
                        // 30 = previous sjyyjsdse + ybtsdse; for example, 300 + 50 gives 350.00.
                        BigDecimal row14 = results.get(0).getBigDecimal("sjyyjsdse");
                        BigDecimal row16 = results.get(0).getBigDecimal("ybtsdse");
                        return row14.add(row16).setScale(2, RoundingMode.HALF_UP);
                    }
                }
            }
            else {
                BigDecimal reduce = getsjSdse(params);
                return reduce.setScale(2, RoundingMode.HALF_UP);
            }
        }
        return object.getBigDecimal(SUM_AMOUNT).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the prior period's paid amount as the sum of its head detail cells plus the CITRTA
     * query btsehj totals for the same end date.
     */
    public BigDecimal getsjSdse(SecSeasonalCalcParams params){
        Long orgId = params.getOrgId();
        Date skssqq = params.getSkssqq();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 上一期截止日期
        Date lastskssqz = DateUtils.trunc(DateUtils.addDay(skssqq, -1));
        // lastskssqz is the day before skssqq. A period starting on the first day of a year
        // therefore looks into the previous year and returns zero.
        if (DateUtils.getYearOfDate(skssqq) != DateUtils.getYearOfDate(lastskssqz)) {
            return BigDecimal.ZERO;
        }
        // The cells to read depend on whether the prior period ends on or after the fixed cutover
        // date: 30 and 32 from then on, 13 and 15 before it.
        boolean isNewDraftDate = DateUtils.stringToDate2("2025-09-30").compareTo(lastskssqz) <= 0;
        List<String> cells = Lists.newArrayList("13", "15");
        if(isNewDraftDate){
            cells = Lists.newArrayList("30", "32");
        }
        QFilter skssqzFilter = new QFilter("skssqz", "=", lastskssqz);
        QFilter itemtypeFilter = new QFilter("itemtype", "in", cells);
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter[] qFilters = new QFilter[]{orgFilter, skssqzFilter, typeFilter, itemtypeFilter};
        DynamicObjectCollection list1 = QueryServiceHelper.query(
                SjjtDraftTypeEnum.SEASONAL_CALC_DET.getNumber(), SUM_AMOUNT, qFilters);
        QFilter templatetypeFilter = new QFilter("templatetype", "=", "CITRTA");
        QFilter[] qFilters1 = new QFilter[]{orgFilter, skssqzFilter, templatetypeFilter};
        DynamicObjectCollection list2 = QueryServiceHelper.query("tccit_citrta_query",
                "entryentity.btsehj as totalamount", qFilters1);
        BigDecimal btse = BigDecimal.ZERO;
        BigDecimal btse2 = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(list1)) {
            btse = list1.stream()
                    .map(s -> s.getBigDecimal(SUM_AMOUNT))
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
        }
        if (!CollectionUtils.isEmpty(list2)) {
            btse2 = list2.stream().map(s -> s.getBigDecimal("totalamount")).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
        }
        BigDecimal sum = btse.add(btse2);
        return sum;
    }

    /**
     * Works out the amounts already allocated before this period and returns them under the keys
     * 36(3), 37(3) and 38(4). At the start of a year it returns an empty map.
     */
    public Map<String, BigDecimal> getsjSdseNew(SecSeasonalCalcParams params){
        Long orgId = params.getOrgId();
        Date skssqq = params.getSkssqq();
        Map<String,BigDecimal> map = new HashMap<>();
        BigDecimal amount36 = BigDecimal.ZERO;
        BigDecimal amount37 = BigDecimal.ZERO;
        BigDecimal amount38 = BigDecimal.ZERO;
        QFilter orgFilter = new QFilter("org", "=", orgId);
        // 上一期截止日期
        Date lastskssqz = DateUtils.trunc(DateUtils.addDay(skssqq, -1));
        if (DateUtils.getYearOfDate(skssqq) != DateUtils.getYearOfDate(lastskssqz)) {
            return map;
        }
        boolean isNewDraftDate = DateUtils.stringToDate2("2025-09-30").compareTo(lastskssqz) <= 0;
        List<String> cells = Arrays.asList("17", "18", "19");
        if(isNewDraftDate){
            cells = Arrays.asList("36(2)", "37(2)", "38(3)");
        }
        // By default this sums every earlier period that ends after the fixed start of the year,
        // up to the prior period. When the current period ends after the cutover, only the prior
        // period counts.
        QFilter skssqzFilter = new QFilter("skssqz", "<=", lastskssqz).and(new QFilter("skssqz", ">", DateUtils.stringToDate("2025-01-01")));
        if (DateUtils.stringToDate2("2025-09-30").compareTo(params.getSkssqz()) < 0) {
            skssqzFilter = new QFilter("skssqz", "=", lastskssqz);
        }
        QFilter itemtypeFilter = new QFilter("itemtype", "in", cells);
        QFilter typeFilter = new QFilter("type", "=", "1");
        QFilter[] qFilters = new QFilter[]{orgFilter, skssqzFilter, typeFilter,itemtypeFilter};
        DynamicObjectCollection list1 = QueryServiceHelper.query(
                SjjtDraftTypeEnum.SEASONAL_CALC_DET.getNumber(), "sumamount,itemtype", qFilters);
        QFilter templatetypeFilter = new QFilter("templatetype", "=", "CITRTA");
        QFilter bddgSkssqzFilter = new QFilter("skssqz", "=", lastskssqz);
        QFilter[] qFilters1 = new QFilter[]{orgFilter, bddgSkssqzFilter, templatetypeFilter};
        DynamicObjectCollection list2 = QueryServiceHelper.query(
                "tccit_citrta_query", "id", qFilters1);
        if (!CollectionUtils.isEmpty(list1)) {
            // Each amount sums only the rows whose itemtype is the matching cell for that era: 17
            // to 19 before the cutover, and 36(2), 37(2) and 38(3) after it.
            String bddg36Key = cells.get(0);
            amount36 = list1.stream().filter(s -> s.getString("itemtype").equals(bddg36Key)).map(s -> s.getBigDecimal(SUM_AMOUNT)).reduce(BigDecimal.ZERO,
                    BigDecimal::add);

            String bddg37Key = cells.get(1);
            amount37 = list1.stream().filter(s -> s.getString("itemtype").equals(bddg37Key)).map(s -> s.getBigDecimal(SUM_AMOUNT)).reduce(BigDecimal.ZERO,
                    BigDecimal::add);

            String bddg38Key = cells.get(2);
            amount38 = list1.stream().filter(s -> s.getString("itemtype").equals(bddg38Key)).map(s -> s.getBigDecimal(SUM_AMOUNT)).reduce(BigDecimal.ZERO,
                    BigDecimal::add);
        }
        if(!CollectionUtils.isEmpty(list2)){
            // Amounts from CITRTA declarations of the prior period are added from their detail
            // values, matched by these three fixed cell numbers. Each value string is parsed with
            // new BigDecimal.
            List<String> cellKeys = Lists.newArrayList("nszlbd_qzzjgftybtsdse16zjgftbl#jtysbbd_cyje","nszlbd_czjzfpybtsdse#jtysbbd_cyje","nszlbd_zjgjyztscjyzndbmftsdse#jtysbbd_cyje");
            List<Long> ids = list2.stream().map(s -> s.getLong("id")).collect(Collectors.toList());
            DynamicObjectCollection details = QueryServiceHelper.query("tpo_declare_detail_tsd", "value,cellnumber",
                    new QFilter[]{new QFilter("entryid", "in", ids), new QFilter("cellnumber", "in", cellKeys)});
            if (!CollectionUtils.isEmpty(details)) {
                BigDecimal bddg36 = details.stream().filter(
                                s -> s.getString("cellnumber").equals("nszlbd_qzzjgftybtsdse16zjgftbl#jtysbbd_cyje"))
                        .map(s -> new BigDecimal(s.getString("value"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal bddg37 = details.stream().filter(
                                s -> s.getString("cellnumber").equals("nszlbd_czjzfpybtsdse#jtysbbd_cyje"))
                        .map(s -> new BigDecimal(s.getString("value"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                BigDecimal bddg38 = details.stream().filter(
                                s -> s.getString("cellnumber").equals("nszlbd_zjgjyztscjyzndbmftsdse#jtysbbd_cyje"))
                        .map(s -> new BigDecimal(s.getString("value"))).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount36 = amount36.add(bddg36);
                amount37 = amount37.add(bddg37);
                amount38 = amount38.add(bddg38);
            }
        }
        // All three keys are always written, at two places, even when they are zero.
        map.put("36(3)",amount36.setScale(2, RoundingMode.HALF_UP));
        map.put("37(3)",amount37.setScale(2, RoundingMode.HALF_UP));
        map.put("38(4)",amount38.setScale(2, RoundingMode.HALF_UP));
        return map;
    }

    @Deprecated
    private BigDecimal getFpbl(SecSeasonalCalcParams params) {
        Long orgid = params.getOrgId();
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        String draftpurpose = params.getDraftpurpose();
        DynamicObject policy = SeasonalPolicyService.getPolicy(orgid, skssqq, skssqz, draftpurpose);

        // Returns the policy's zjgftbl for the period, or zero when there is no policy.
        return policy != null ? policy.getBigDecimal("zjgftbl") : BigDecimal.ZERO;
    }

    // 财政集中分配比例、全部分支机构分摊比例
    private Map<String, BigDecimal> getPolicyData(SecSeasonalCalcParams params,
                                                  DraftTypeObjectVo draftTypeObjectVo) {
        // Returns an empty map when no policy exists, so callers default both ratios to zero.
        Long orgid = params.getOrgId();
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        String draftpurpose = params.getDraftpurpose();
        Map<String, BigDecimal> policyData = new HashMap<>(16);
        DynamicObject policy = SeasonalPolicyService.getPolicy(orgid,
                skssqq, skssqz, draftpurpose);
        if(policy!=null) {
            policyData.put("czjzfpbl", policy.getBigDecimal("czjzfpbl"));
            policyData.put("qbfzjgftbl", policy.getBigDecimal("qbfzjgftbl"));
        }
        return policyData;
    }

    private BigDecimal gettZjgftbl(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo,
                                   Map<String, BigDecimal> dataMap) {
        // Reads businesstype and participation as numbers from dataMap. Type 1 gets a zero ratio
        // before participation is checked.
        BigDecimal businessType = dataMap.get(BUSSINESS_TYPE);
        if (businessType != null && businessType.compareTo(BigDecimal.ONE) == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal participation = dataMap.get(PARTICIPATION);
        // 参与总分
        if (null != participation && participation.compareTo(BigDecimal.ONE) == 0) {
            // Participating orgs take their own apportion rate; all others take the policy's
            // zjgftbl.
            return getTotalOrgRate(params, draftTypeObjectVo);
        }
        BigDecimal zjgftblRate = getFpbl(params);
        return zjgftblRate;
    }

    // 已分摊金额 36(3)、37(3)、38(4)
    private Map<String, BigDecimal> getDataMap(SecSeasonalCalcParams params,
                                               DraftTypeObjectVo draftTypeObjectVo) {
        // Stored head rows for 36(3), 37(3) and 38(4) take first place. Only when none exist are
        // the allocated amounts derived from declarations.
        QFilter typeFilter1 = new QFilter("type", "=", "1");
        QFilter itemFilter1 = new QFilter("itemtype", "in", Arrays.asList("36(3)", "37(3)", "38(4)"));
        DynamicObjectCollection existObjects = QueryServiceHelper.query(
                draftTypeObjectVo.getSeasonalCalcDet().getNumber(), "id,itemno,itemtype,sumamount",
                new QFilter[]{params.getOrgFilter(), params.getSkssqqFilter(), params.getSkssqzFilter(),
                        typeFilter1, itemFilter1});
        if (!CollectionUtils.isEmpty(existObjects)) {
            // Duplicate itemtype rows make Collectors.toMap throw IllegalStateException, so at
            // most one stored row per cell is expected.
            Map<String, BigDecimal> data = existObjects.stream().collect(
                    Collectors.toMap(x -> x.getString("itemtype"), x -> x.getBigDecimal("sumamount")));
            return data;
        }
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        String draftpurpose = params.getDraftpurpose();
        QFilter orgFilter = params.getOrgFilter();
        Map<String, BigDecimal> map = new HashMap<>();
        BigDecimal amount36 = BigDecimal.ZERO;
        BigDecimal amount37 = BigDecimal.ZERO;
        BigDecimal amount38 = BigDecimal.ZERO;
        if ("nssb".equals(draftpurpose)) {
            // When the period ends exactly on the cutover date, all paid or nopay declarations of
            // the year that end before skssqq are summed from their main tables.
            if (DateUtils.stringToDate2("2025-09-30").compareTo(skssqz) == 0) {
                //9月份单独的计算规则
                QFilter dateFilter = new QFilter("skssqz", ">",
                        DateUtils.stringToDate("2025-01-01"))
                        .and(new QFilter("skssqz", "<",
                                skssqq));
                QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
                QFilter paystatusFilter = new QFilter("paystatus", "in", Lists.newArrayList("paid", "nopay"));
                DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                        new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
                QFilter sbbidFilter = new QFilter("sbbid", "in", objects.stream().map(e -> e.getString("id")).collect(Collectors.toList()));
                DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zb",
                        "zjgftybtsdse,czjzfpybtsdse,zjgztscjybmftsdse", new QFilter[]{sbbidFilter});
                amount36 = results.stream().map(e -> e.getBigDecimal("zjgftybtsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount37 = results.stream().map(e -> e.getBigDecimal("czjzfpybtsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                amount38 = results.stream().map(e -> e.getBigDecimal("zjgztscjybmftsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
            }
            else {
                // In later nssb periods only the previous declaration is used. The first period of
                // a year leaves all three amounts at zero.
                if (!DateUtils.format(skssqq).equals(DateUtils.format(DateUtils.getFirstDateOfYear(skssqq)))) {
                    // 取上期已申报的申报表
                    List<Date> dateList = DateUtils.getPreDate(skssqq, skssqz);
                    QFilter dateFilter = new QFilter("skssqq", "=",
                            DateUtils.stringToDate(DateUtils.format(dateList.get(0))))
                            .and(new QFilter("skssqz", "=",
                                    DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
                    QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
                    QFilter paystatusFilter = new QFilter("paystatus", "in", Lists.newArrayList("paid", "nopay"));
                    DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                            new QFilter[]{dateFilter, orgFilter, typeFilter, paystatusFilter});
                    QFilter sbbidFilter = new QFilter("sbbid", "in", objects.stream().map(e -> e.getString("id")).collect(Collectors.toList()));

                    // 36(3) and 37(3) come from the head-office rows of the previous declaration;
                    // each stays zero when there are none.
                    DynamicObjectCollection results = QueryServiceHelper.query("tccit_qysds_zjgxx", "zjgftsdse,zjgczjzfpsdse", new QFilter[]{sbbidFilter});
                    if (!CollectionUtils.isEmpty(results)) {
                        amount36 = results.stream().map(e -> e.getBigDecimal("zjgftsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                        amount37 = results.stream().map(e -> e.getBigDecimal("zjgczjzfpsdse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                    }

                    // 38(4) sums fpse over the branch rows whose fzjgmc contains the localized
                    // label.
                    String dlscjybmmc = ResManager.loadKDString("独立生产经营部门", "ApportionEngine_0", "taxc-tccit",new Object[0]);
                    DynamicObjectCollection sjyftsdseCollection = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn",
                            "fpse", new QFilter[]{sbbidFilter, new QFilter("fzjgmc", "like", "%" + dlscjybmmc + "%")});
                    amount38 = sjyftsdseCollection.stream().map(e -> e.getBigDecimal("fpse")).reduce(BigDecimal.ZERO, BigDecimal::add);
                }
            }
            map.put("36(3)",amount36.setScale(2, RoundingMode.HALF_UP));
            map.put("37(3)",amount37.setScale(2, RoundingMode.HALF_UP));
            map.put("38(4)",amount38.setScale(2, RoundingMode.HALF_UP));
        }
        // sjjt ignores the map built above and returns getsjSdseNew instead. Purposes other than
        // nssb and sjjt return an empty map.
        if ("sjjt".equals(draftpurpose)) {
            Map<String, BigDecimal> data = getsjSdseNew(params);
            return data;
        }
        return map;
    }

    private BigDecimal getTotalOrgRate(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        Long orgid = params.getOrgId();
        // Reads the apportion row for the period where year is 0 and taxorg is the org itself, and
        // returns zero when it is absent.
        QFilter yearFilter = new QFilter("year", "=", 0);
        QFilter taxorgFilter = new QFilter("taxorg", "=", orgid);
        DynamicObject rateObj = QueryServiceHelper.queryOne(
                draftTypeObjectVo.getApportion().getNumber(), "rate",
                new QFilter[]{orgFilter, yearFilter, skssqqFilter, skssqzFilter, taxorgFilter});
        return rateObj == null ? BigDecimal.ZERO : rateObj.getBigDecimal("rate");
    }

    public BigDecimal getDlscjybmfpbl(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter yearFilter = new QFilter("year", "=", 0);
        QFilter orgFilter = new QFilter("org", "=", params.getOrgId());
        QFilter startFilter = new QFilter("skssqq", "=", params.getSkssqq());
        QFilter endFilter = new QFilter("skssqz", "=", params.getSkssqz());
        // Selects apportion rows whose taxorgname matches the localized like-pattern. The first
        // loaded row's rate is used, at 10 places, and zero when none is found.
        QFilter taxorgnameFilter = new QFilter("taxorgname", "like",
                ResManager.loadKDString("%独立生产%", "SeasonalCalcSummaryPageService_0", "taxc-tccit", new Object[0]));
        QFilter[] filter = new QFilter[]{orgFilter, yearFilter, startFilter, endFilter, taxorgnameFilter};
        DynamicObject[] summaries = BusinessDataServiceHelper.load(
                draftTypeObjectVo.getApportion().getNumber(),
                "id,taxorg,taxorgname,taxorgname1,rate", filter);
        if (summaries != null && summaries.length > 0) {
            BigDecimal result = summaries[0].getBigDecimal("rate");
            return result.setScale(10, RoundingMode.HALF_UP);
        }
        return BigDecimal.ZERO;
    }

    // 特定业务预缴所得税额
    private BigDecimal getTdywsds(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        // A stored head row for 31 takes first place. Otherwise the amount is rebuilt from the
        // rule-engine data of the 30201 item plus manual adjustments.
        DynamicObject object = getSeasonalCalcDet(params.getOrgFilter(), params.getSkssqqFilter(),
                params.getSkssqzFilter(), new QFilter("itemtype", "=", "31"), TYPE_HEAD, draftTypeObjectVo);
        if (Objects.nonNull(object)) {
            return object.getBigDecimal(SUM_AMOUNT).setScale(2, RoundingMode.HALF_UP);
        }
        Long currentOrg = params.getOrgId();
        RuleTypeEnum ruleTypeEnum = RuleTypeEnum.YJ_OTHER;
        String draftPurpose = params.getDraftpurpose();
        String levytype = "czzs";
        List<DynamicObject> ruleList = RuleService.getSharingAndOrgRuleList(currentOrg, ruleTypeEnum, draftPurpose,
                levytype);

        // Keeps only the YJ_OTHER rules, for levy type czzs, whose item number is 30201.
        List<DynamicObject> currentItemRule = ruleList.stream()
                .filter(s -> "30201".equals(s.getDynamicObject("item").getString("number")))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject rule : currentItemRule) {
            result.addAll(getRuleSourceData(params, rule, draftTypeObjectVo));
        }
        // The adjustments are fetched for the org, the period and the YJ_OTHER type, then filtered
        // to item 30201 inside getAmount.
        DynamicObject[] adjustAmounts = AdjustAmountService.getAdjustAmountByOperate("",
                new AdjustAmountDto(Collections.singletonList(currentOrg),
                        params.getSkssqq(),
                        params.getSkssqz(),
                        Collections.singletonList(RuleTypeEnum.YJ_OTHER.getName())), draftTypeObjectVo);

        return getAmount(params,adjustAmounts, "30201", result);
    }

    private BigDecimal getAmount(SecSeasonalCalcParams params,DynamicObject[] adjustAmounts, String type, List<DynamicObject> account) {
        // Matches the adjustment item numbers 30201 and 30201_. It adds their adjustamount to the
        // summed amount column of the rule data and rounds the total to two places.
        DynamicObjectCollection collect = Arrays.stream(adjustAmounts).filter(
                s -> s.getString("itemnumber").equals(type) || s.getString("itemnumber").equals(type + "_"))
                .collect(Collectors.toCollection(DynamicObjectCollection::new));
        BigDecimal adjustAmount = collect.stream().map(s -> s.getBigDecimal("adjustamount")).reduce(BigDecimal.ZERO,
                BigDecimal::add);
        BigDecimal amount = sumAccountingAmount(account).add(adjustAmount);
        return amount.setScale(2, RoundingMode.HALF_UP);
    }

    BigDecimal sumAccountingAmount(List<DynamicObject> accountingList) {
        // Sums the amount field of each row. An empty list gives zero.
        return accountingList.stream().map(s -> s.getBigDecimal("amount")).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    protected List<DynamicObject> getRuleSourceData(SecSeasonalCalcParams params, DynamicObject rule, DraftTypeObjectVo draftTypeObjectVo) {
        // Builds the request for one rule and returns the rows that the rule engine produces for
        // it.
        RuleEngineDto ruleEngineDto = buildRuleEngineDto(params, rule,draftTypeObjectVo);
        return fetchRuleSourceData(ruleEngineDto);
    }

    public RuleEngineDto buildRuleEngineDto(SecSeasonalCalcParams params, DynamicObject rule,DraftTypeObjectVo draftTypeObjectVo) {
        Date startdate = params.getSkssqq();
        Date enddate = params.getSkssqz();
        Long currentOrg = params.getOrgId();
        // A new random serial number is set on every request, so each rule invocation is tagged
        // separately.
        String serialNo = UUID.randomUUID().toString();
        String entryEntityTypePrefix = "";
        // Uses the seasonal calc detail entity, the shared rule filter map and the rule's
        // entryentity rows. The entity type is TCCIT_YJ_ZLB, the tax category is QYSDS and the
        // rule purpose is draftpurpose.
        RuleEngineDto ruleEngineDto = new RuleEngineDto(currentOrg, currentOrg, startdate, enddate,draftTypeObjectVo.getSeasonalCalcDet().getDetail(),
                TaxRuleConstantUtils.getRuleFilterMap(),
                rule.getDynamicObjectCollection(getRuleEntryEntityType(entryEntityTypePrefix)));
        ruleEngineDto.setTaxaccountserialno(serialNo);
        RuleEnginEntityTypeEnum ruleEngineEntityTypeEnum = RuleEnginEntityTypeEnum.TCCIT_YJ_ZLB;
        if (ruleEngineEntityTypeEnum != null) {
            ruleEngineDto.setRuleEnginEntityType(ruleEngineEntityTypeEnum.getEntityType());
        }
        ruleEngineDto.setTaxCategoryId(DeclareTaxType.QYSDS.getBaseTaxId());
        String rulePurpose = params.getDraftpurpose();
        ruleEngineDto.setRulePurpose(rulePurpose);
        return ruleEngineDto;
    }

    public String getRuleEntryEntityType(String entryEntityTypePrefix) {
        // A blank prefix gives entryentity; any other prefix is put in front of entryentity.
        return kd.taxc.bdtaxr.common.util.string.StringUtil.isBlank(entryEntityTypePrefix) ? "entryentity"
                : entryEntityTypePrefix.concat("entryentity");
    }

    public List<DynamicObject> fetchRuleSourceData(RuleEngineDto ruleEngineDto) {
        // Calls the bdtaxr RuleEnginService getRuleEnginData service and casts its result to a
        // list of rows.
        return (List<DynamicObject>) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleEnginService",
                "getRuleEnginData", new Object[]{ruleEngineDto});
    }

    public DynamicObject getGroupScheme(Long orgid, Date skssqq) {
        Date startyear = DateUtils.getFirstDateOfYear(skssqq);
        Date endyear = DateUtils.getLastDateOfYear(skssqq);
        // Finds a branch share bill of the org for any period in the calendar year of skssqq with
        // declaration 2, and returns only its participation field.
        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?",
                orgid, startyear, endyear, "2");
        return QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation", new QFilter[] {filter});
    }

    private DynamicObject getSeasonalCalcDet(QFilter orgFilter, QFilter skssqqFilter, QFilter skssqzFilter,
                                             QFilter typeFilter, String type, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter filter = new QFilter("type", "=", type);
        // Loads the detail row that matches the org, period, item filter and type, selecting id,
        // itemno, itemtype and sumamount.
        DynamicObject dynamicObjects = BusinessDataServiceHelper.loadSingle(
                draftTypeObjectVo.getSeasonalCalcDet().getNumber(), "id,itemno,itemtype,sumamount",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter, typeFilter, filter});
        return dynamicObjects;
    }

    public void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz, String entityName, String type) {
        QFilter orgFilter = new QFilter("org", "=", orgid);
        QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
        QFilter typeFilter = new QFilter("type", "=", type);

        // Deletes every row of the entity for the org, the exact period and the given type.
        DeleteServiceHelper.delete(entityName, new QFilter[]{orgFilter, dateFilter, typeFilter});
    }

    /**
     * Returns 2 for declare types 210, 220 and 230 when the org's group row has share set, and 1
     * when it does not. Type 100 gives 1, type 311 gives 3, and any other type or a missing policy
     * gives an empty string.
     */
    public String getBusinesstype(String orgId, String startDate, String endDate, String draftpurpose) {

        //查询政策表获取申报类型
        DynamicObject policy = SeasonalPolicyService.getPolicy(Long.parseLong(orgId), DateUtils.stringToDate(startDate),
                DateUtils.stringToDate(endDate), draftpurpose);
        if (policy == null) {
            return "";
        }
        String declareCompanyType = policy.getString("declaretype");
        boolean isZjg = "210".equals(declareCompanyType) || "220".equals(declareCompanyType)
                || "230".equals(declareCompanyType);

        DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgId, endDate, "qysds",
                "2");
        // Picks the group row whose orgrow.orgid equals orgId; with no such row, share counts as
        // false.
        DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgId))
                .findFirst().orElse(null);

        boolean isShare = object != null && object.getBoolean("share");
        if (isZjg && isShare) {
            return "2";
        }

        if (isZjg && !isShare) {
           return "1";
        }

        if (("100".equals(declareCompanyType) || "220".equals(declareCompanyType)
                || "230".equals(declareCompanyType))) {
            return "1";
        }

        if ("210".equals(declareCompanyType)) {
            Boolean smallType = DeclareCompanyTypeService.isSmallType(orgId, startDate, endDate,
                    Boolean.FALSE);
            return smallType ? "1" : "2";
        }

        // 非居民
        if ("311".equals(declareCompanyType)) {
            return "3";
        }
        return "";
    }

    public BigDecimal getJmbase(Map<String, BigDecimal> data) {
        // Works out 18 and 22 from their formulas rather than reading the stored cells. 19 and 20
        // must already be in data, while 21 defaults to zero.
        BigDecimal amount18 = CalculateService.calculateExpress(Q_FORMULA_ITEMS.get("18"), data);
        BigDecimal amount19 = data.get("19");
        BigDecimal amount20 = data.get("20");
        BigDecimal amount21 = data.getOrDefault("21", BigDecimal.ZERO);
        BigDecimal amount22 = CalculateService.calculateExpress(Q_FORMULA_ITEMS.get("22"), data);
        BigDecimal jmbase = amount18.add(amount19).subtract(amount20).subtract(amount21).subtract(amount22);
        return jmbase;
    }

    // 重新设置通用行数据
    public DynamicObjectCollection resetDynRow(DynamicObjectCollection rows, BigDecimal jmbase) {
        // Keeps rows in their given order and caps their running sum at jmbase. Rows with a
        // non-positive total are dropped, and so are rows that arrive once the base is used up.
        DynamicObjectCollection newRows = new DynamicObjectCollection();
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : rows) {
            BigDecimal currentAmount = row.getBigDecimal("total");
            // currentBase is what remains of jmbase. With jmbase 100 and rows 60, 70 and 30: 60 is
            // kept, 70 is cut to 40, and 30 is dropped because nothing remains.
            BigDecimal currentBase = jmbase.subtract(sum);
            if (currentAmount.compareTo(currentBase) > 0) {
                if (currentBase.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                // The capped row is changed in place and the whole remaining base is used up.
                row.set("total", currentBase.setScale(2, RoundingMode.HALF_UP));
                newRows.add(row);
                sum = sum.add(currentBase);
            }
            else {
                if (currentAmount.compareTo(BigDecimal.ZERO) <= 0) {
                    continue;
                }
                newRows.add(row);
                sum = sum.add(currentAmount);
            }
        }
        return newRows;
    }


    // 免征、减征比例
    private BigDecimal getMzAmount(SecSeasonalCalcParams params, DraftTypeObjectVo draftTypeObjectVo) {
        // A stored head row for 39 takes first place. Otherwise the reduction ratio comes from the
        // other-deductions entry of the year for one fixed project id.
        Date skssqq = params.getSkssqq();
        Date skssqz = params.getSkssqz();
        QFilter orgFilter = params.getOrgFilter();
        QFilter skssqqFilter = params.getSkssqqFilter();
        QFilter skssqzFilter = params.getSkssqzFilter();
        DynamicObject object = getSeasonalCalcDet(orgFilter, skssqqFilter, skssqzFilter,
                new QFilter("itemtype", "=", "39"), TYPE_HEAD, draftTypeObjectVo);
        if (object != null) {
            return object.getBigDecimal(SUM_AMOUNT).setScale(2, RoundingMode.HALF_UP);
        }
        QFilter typeFilter = new QFilter("entryentity.project", "=", 1117362391177236484L);
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(skssqq);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(skssqq);
        QFilter yearFilter = new QFilter("year", ">=", firstDateOfYear).and(new QFilter("year", "<=", lastDateOfYear));
        //取免征、减征的减免比例，不是金额
        DynamicObject dyo = QueryServiceHelper.queryOne("tccit_other_deductions", "entryentity.jmbl", new QFilter[]{orgFilter, typeFilter, yearFilter});
        // Without a row, or with a null jmbl, the ratio is zero.
        BigDecimal decimal = BigDecimal.ZERO;
        if (Objects.nonNull(dyo)) {
            if (dyo.getBigDecimal("entryentity.jmbl") != null) {
                decimal = dyo.getBigDecimal("entryentity.jmbl");
            }
        }
        // The ratio is rounded to two places before formula 40 uses it.
        return decimal.setScale(2, RoundingMode.HALF_UP);
    }

}
