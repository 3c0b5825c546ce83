/*
 * Propagates an edited draft cell to the cells that depend on it, across three kinds of draft
 * entries: profit statement rows, deduction rows keyed by rule, and seasonal tax calculation rows.
 * draftLinkCal is the entry point; it builds org and period filters and picks a branch by entry
 * name. Profit edits either recompute dependent rows by formula through linkCall or add the signed
 * difference to total rows through linkCallTargetCell, and seasonal edits recompute rows by
 * formula. Each dependent row is loaded, changed and saved at once, so later steps read values
 * written by earlier ones, which makes the order of the link lists matter.
 */
package kd.taxc.tccit.business.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.refactor.formula.cal.CalculateService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.formula.FormulaUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.SecSeasonalCalcSummaryPageService;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * <p>说明：草稿联动计算处理
 */
public class DraftLinkCalService {

    /**
     * Maps profit row keys, as stored in the type field, to the row numbers callers pass in; it is
     * only read backwards, through getItemType.
     */
    private static final Map<String, String> MAP = new LinkedHashMap<>();

    //利润表行次变化后需按公式重算的行次
    private static final Map<String, List<String>> PROFIT_CELLS_Link_MAP;

    //利润表行次公式关联的行次（联动公式，联动后合计更新行次）
    public static final Map<String, String> PROFIT_Q_FORMULA_ITEMS;

    //item18 公式引用的行次
    private static final List<String> LINK_ITEMS_18 = Arrays.asList("income", "jcost", "item6", "item7", "item8", "item9", "item10", "item11", "item12", "item13", "item14", "item15", "item16", "item17");

    //profit 公式引用的行次
    private static final List<String> LINK_ITEMS_21 = Arrays.asList("item18", "item19", "item20");

    //合计行次及其公式引用的行次
    private static final Map<String, List<String>> FORMULA_MAP;

    //公式中做减项的行次
    private static final List<String> LINK_ITEMS_NEGATIVE = Arrays.asList("jcost", "item6", "item7", "item8", "item9", "item10", "item20");

    //季度税款计算表行次变化后需重算的行次
    private static final Map<String, List<String>> ZLB_CELLS_Link_MAP;

    static {
        MAP.put("income", "011");
        MAP.put("item2", "0111");
        MAP.put("item3", "0112");
        MAP.put("item4", "0113");
        MAP.put("jcost", "012");
        MAP.put("item6", "01403");
        MAP.put("item7", "01404");
        MAP.put("item8", "01405");
        MAP.put("item9", "01406");
        MAP.put("item10", "01407");
        MAP.put("item11", "01408");
        MAP.put("item12_1", "0140901");
        MAP.put("item12_2", "0140902");
        MAP.put("item13", "01410");
        MAP.put("item14", "01411");
        MAP.put("item15", "01412");
        MAP.put("item16", "01413");
        MAP.put("item17", "01414");
        MAP.put("item19", "015");
        MAP.put("item20", "016");
        // These three are computed totals; the other entries are input rows whose keys feed the
        // formulas below.
        MAP.put("item12", "profit2025item12");
        MAP.put("item18", "profit2025item18");
        MAP.put("profit", "profit2025profit");

        PROFIT_CELLS_Link_MAP = new HashMap<>();
        PROFIT_CELLS_Link_MAP.put("item12_1", Arrays.asList("item12", "item18", "profit"));
        PROFIT_CELLS_Link_MAP.put("item12_2", Arrays.asList("item12", "item18", "profit"));

        // Formulas name their input rows in braces, which linkCall extracts to know which rows to
        // load.
        PROFIT_Q_FORMULA_ITEMS = new HashMap<>();
        PROFIT_Q_FORMULA_ITEMS.put("item12", "{item12_1}+{item12_2}");
        PROFIT_Q_FORMULA_ITEMS.put("item18", "{income}-{jcost}-{item6}-{item7}-{item8}-{item9}-{item10}+{item11}+{item12}+{item13}+{item14}+{item15}+{item16}+{item17}");
        PROFIT_Q_FORMULA_ITEMS.put("profit", "{item18}+{item19}-{item20}");

        // Linked order keeps item18 ahead of profit when doProfifLincal scans the entries.
        FORMULA_MAP = new LinkedHashMap<>();
        FORMULA_MAP.put("item18", LINK_ITEMS_18);
        FORMULA_MAP.put("profit", LINK_ITEMS_21);

        // Keyed by seasonal row number; each list is recalculated in order, and since every step
        // saves before the next loads, a row such as 40 sees the new 32 already stored.
        ZLB_CELLS_Link_MAP = new HashMap<>();
        ZLB_CELLS_Link_MAP.put("30", Arrays.asList("32", "40", "41"));
        ZLB_CELLS_Link_MAP.put("31", Arrays.asList("32", "34", "36(2)", "36", "37(2)", "37", "38(3)", "38", "35", "40", "41"));
        ZLB_CELLS_Link_MAP.put("36(3)", Arrays.asList("36", "35", "40", "41"));
        ZLB_CELLS_Link_MAP.put("37(3)", Arrays.asList("37", "35", "40", "41"));
        ZLB_CELLS_Link_MAP.put("38(4)", Arrays.asList("38", "35", "40", "41"));
        ZLB_CELLS_Link_MAP.put("39", Arrays.asList("40", "41"));
    }


    /**
     * itemNumber is the row number of the edited cell and newValue its new amount; the edited row
     * itself is not saved here, only the rows linked to it, and the seasonal branch writes into
     * params.
     */
    public static void draftLinkCal(String entryname, String itemNumber, BigDecimal newValue, Long orgId, Date skssqq, Date skssqz, String levytype, String columnType, Map<String, BigDecimal> params, DraftTypeObjectVo draftTypeObjectVo) {
        QFilter orgFilter = new QFilter("org", "=", orgId);
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        List<QFilter> commonFilters = Arrays.asList(orgFilter, skssqqFilter, skssqzFilter);

        //报表发生变化,利润表联动
        if (entryname.contains("profits")) {
            //仅 czzs 征收方式且所属期止不早于 2025-09-30 时联动
            boolean isNewDraftDate = "czzs".equals(levytype) && DateUtils.stringToDate2("2025-09-30").compareTo(skssqz) <= 0;
            // Profit linkage applies only to the czzs levy type with a period end on or after the
            // fixed cutoff; other periods return without touching anything.
            if (!isNewDraftDate) {
                return;
            }
            // Only the current-period amount and current-period cumulative columns are linked; any
            // other column returns.
            if (!Arrays.asList("bqfse", "bqlje").contains(columnType)) {
                return;
            }

            String type = getItemType(itemNumber, MAP);
            QFilter typeFilter = new QFilter("type", "=", type);
            List<QFilter> filters = new ArrayList<>(commonFilters);
            filters.add(typeFilter);
            DynamicObject object = BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getYjProfits().getNumber(),
                    "id,type,bqfse,bqlje,sqfse,sqlje", filters.toArray(new QFilter[0]));
            // A missing row counts as zero, so the whole new value becomes the difference.
            BigDecimal oldValue = object == null ? BigDecimal.ZERO : object.getBigDecimal(columnType);
            BigDecimal addValue = newValue.subtract(oldValue);
            if (LINK_ITEMS_NEGATIVE.contains(columnType)) {
                addValue = addValue.negate();
            }

            // Links for the edited column are recalculated first, each call getting its own copy
            // of the shared filters.
            doProfifLincal(draftTypeObjectVo.getYjProfits().getNumber(), itemNumber, oldValue, newValue, new ArrayList<>(commonFilters), columnType, draftTypeObjectVo);
            //本期发生额变化时，累计额同步增加相同差额
            if ("bqfse".equals(columnType)) {
                // A change to the period amount is carried into the cumulative column with the
                // same difference: stored bqfse 100 edited to 150 gives 50, so a stored bqlje of
                // 400 is linked as a change from 400 to 450.
                columnType = "bqlje";
                oldValue = object == null ? BigDecimal.ZERO : object.getBigDecimal(columnType);
                newValue = oldValue.add(addValue);
                doProfifLincal(draftTypeObjectVo.getYjProfits().getNumber(), itemNumber, oldValue, newValue, new ArrayList<>(commonFilters), columnType, draftTypeObjectVo);
            }
        }
        //减免所得税额变化，重算对应规则的金额
        if ("dmsdse".equals(entryname)) {
            // Here itemNumber is the rule id and newValue the base amount.
            doDmsdseLinkCal(itemNumber, newValue, commonFilters, draftTypeObjectVo);
        }

        if (draftTypeObjectVo.getSeasonalCalcDet().getNumber().equals(entryname)) {
            // Seasonal rows are recalculated by formula from the summary page's formula table.
            doZlbLinkCal(entryname, itemNumber, newValue, commonFilters, params);
        }
    }

    /**
     * 季度税款计算表联动更新
     */
    private static void doZlbLinkCal(String entryname, String itemNumber, BigDecimal newValue, List<QFilter> filters, Map<String, BigDecimal> params) {
        Map<String, String> qFormulaItems = SecSeasonalCalcSummaryPageService.Q_FORMULA_ITEMS;
        List<String> linkItems = ZLB_CELLS_Link_MAP.get(itemNumber);
        // The edited value goes into params first so every formula uses it instead of the stored,
        // not yet saved, amount; the caller's map is changed.
        params.put(itemNumber, newValue);
        // A row with no links stops after that.
        if (!CollectionUtils.isEmpty(linkItems)) {
            for (String linkItem : linkItems) {
                String targetFormula = qFormulaItems.get(linkItem);
                linkCall(entryname, "itemno", "sumamount", linkItem, newValue, targetFormula, filters, params);
            }
        }
    }

    /**
     * Recomputes one target row from its formula: loads the target and every braced row the
     * formula names, overlays params, evaluates, rounds and saves the target. A blank target or
     * formula skips everything.
     */
    private static void linkCall(String entryname, String rowNoFiledName, String amountFiledName,
                                 String targetKey, BigDecimal newValue, String targetFormula, List<QFilter> filters, Map<String, BigDecimal> params) {
        String targetCellKey = targetKey;
        if (StringUtil.isNotBlank(targetCellKey) && StringUtil.isNotBlank(targetFormula)) {
            List<QFilter> newFilters = new ArrayList<>(filters);
            List<String> cellItems = FormulaUtils.extractBracedSubstrings(targetFormula);
            // The target is loaded too so it can be updated below.
            cellItems.add(targetCellKey);
            QFilter itemnoFilter = new QFilter(rowNoFiledName, "in", cellItems);
            newFilters.add(itemnoFilter);

            DynamicObject[] objects = BusinessDataServiceHelper.load(entryname, rowNoFiledName + "," + amountFiledName, newFilters.toArray(new QFilter[0]));
            // Row number to amount; Collectors.toMap throws if two loaded rows share a row number
            // or an amount is null.
            Map<String, BigDecimal> data = Arrays.stream(objects).collect(Collectors.toMap(x -> x.getString(rowNoFiledName), x -> x.getBigDecimal(amountFiledName)));
            if (data == null) {
                data = new HashMap<>(16);
            }
            if (params != null && !params.isEmpty()) {
                // params wins over stored amounts, so the edited cell's new value is used.
                data.putAll(params);
            }
            BigDecimal linkAmount = CalculateService.calculateExpress(targetFormula, data);

            // Two decimals, half up: 10.005 becomes 10.01.
            linkAmount = linkAmount.setScale(2, BigDecimal.ROUND_HALF_UP);
            data.put(targetCellKey, linkAmount);
            String targetCell = targetCellKey;
            DynamicObject target = Arrays.stream(objects).filter(x -> x.getString(rowNoFiledName).equals(targetCell)).findFirst().orElse(null);
            // No row is created when the target row is absent.
            if (target != null) {
                target.set(amountFiledName, linkAmount);
                SaveServiceHelper.update(target);
            }
        }
    }


    /**
     * 按减免比例重算金额
     */
    private static void doDmsdseLinkCal(String itemNumber, BigDecimal newValue, List<QFilter> filters, DraftTypeObjectVo draftTypeObjectVo) {
        List<QFilter> newFilters = new ArrayList<>(filters);
        // Long.valueOf throws NumberFormatException when itemNumber is not numeric.
        Long rule = Long.valueOf(itemNumber);
        QFilter ruleFilter = new QFilter("rule", "=", rule);
        newFilters.add(ruleFilter);
        DynamicObject object = BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getDmsdse().getNumber(),
                "rule,zysbtze,dmbl,amount", newFilters.toArray(new QFilter[0]));
        if (object != null) {
            BigDecimal dmbl = object == null ? BigDecimal.ZERO : object.getBigDecimal("dmbl");
            // Amount is base times ratio with no rounding: 1000 at a ratio of 0.25 gives 250.
            BigDecimal newAmount = newValue.multiply(dmbl);
            object.set("amount", newAmount);
            SaveServiceHelper.update(object);
        }
    }


    /**
     * Reverse-looks up the edited key; item12_1 and item12_2 recompute item12, item18 and profit
     * in that order by full formula, while other keys push their difference into the totals that
     * list them. Keys found in no list, such as item2, link nothing.
     */
    private static void doProfifLincal(String entryname, String itemNumber, BigDecimal oldValue, BigDecimal newValue, List<QFilter> filters, String columnType, DraftTypeObjectVo draftTypeObjectVo) {
        String currentCellKey = getItemType(itemNumber, MAP);
        if (PROFIT_CELLS_Link_MAP.containsKey(currentCellKey)) {
            Map<String, BigDecimal> params = new HashMap<>(16);
            // The edited cell's new amount overrides the stored one in each formula; since each
            // recompute saves before the next loads, item18 sees the new item12.
            params.put(currentCellKey, newValue);
            List<String> linkItems = PROFIT_CELLS_Link_MAP.get(currentCellKey);
            for (String linkItem : linkItems) {
                String targetFormula = PROFIT_Q_FORMULA_ITEMS.get(linkItem);
                linkCall(entryname, "type", columnType, linkItem, newValue, targetFormula, filters, params);
            }
        } else {
            // An item18 input also reaches profit through the extra call, because profit's formula
            // contains item18; item19, item20 and item18 itself reach profit only through the
            // second entry.
            for (Map.Entry<String, List<String>> entry : FORMULA_MAP.entrySet()) {
                if (entry.getValue().contains(currentCellKey)) {
                    String callKey = entry.getKey();
                    linkCallTargetCell(currentCellKey, callKey, oldValue, newValue, filters, columnType, draftTypeObjectVo);

                    if ("item18".equals(callKey)) {
                        linkCallTargetCell(currentCellKey, "profit", oldValue, newValue, filters, columnType, draftTypeObjectVo);
                    }
                }
            }
        }

    }

    /**
     * Adds the edited cell's difference to the callKey row in columnType, negated when the edited
     * cell is subtracted in the formulas: jcost 200 to 250 lowers item18 by 50, and the follow-up
     * call lowers profit by 50 too.
     */
    private static void linkCallTargetCell(String currentCellKey, String callKey, BigDecimal oldValue, BigDecimal newValue, List<QFilter> filters, String columnType, DraftTypeObjectVo draftTypeObjectVo) {
        BigDecimal addValue = newValue.subtract(oldValue);
        if (LINK_ITEMS_NEGATIVE.contains(currentCellKey)) {
            addValue = addValue.negate();
        }
        List<QFilter> currentFilters = new ArrayList<>(16);
        currentFilters.addAll(filters);
        QFilter itemFilter = new QFilter("type", "=", callKey);
        currentFilters.add(itemFilter);
        DynamicObject object = BusinessDataServiceHelper.loadSingle(draftTypeObjectVo.getYjProfits().getNumber(),
                "id,type,bqfse,bqlje,sqfse,sqlje", currentFilters.toArray(new QFilter[0]));
        // A missing total row is not created.
        if (object != null) {
            object.set(columnType, object.getBigDecimal(columnType).add(addValue));
            SaveServiceHelper.update(object);
        }

    }

    /**
     * Linear reverse lookup from row number to key in insertion order; 012 gives jcost, and an
     * unknown number gives an empty string, which matches no link.
     */
    private static String getItemType(String itemNumber, Map<String, String> itemTypeMap) {
        for (Map.Entry<String, String> entry : itemTypeMap.entrySet()) {
            if (entry.getValue().equals(itemNumber)) {
                return entry.getKey();
            }
        }
        return "";
    }
}
