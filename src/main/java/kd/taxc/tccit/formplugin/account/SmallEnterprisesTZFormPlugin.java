/*
 * Builds and shows a three-row grid that tests an organisation's tax period against three limits:
 * headcount (row 1), total assets (row 2) and taxable income (row 3). Each row has four quarterly
 * values, a yearly average and a match flag. calc fills the instance cache dataMap cell by cell
 * from saved adjustment details or, failing those, from the year's last prepayment return and an
 * income summary table. It then replaces the stored tccit_small_summary and
 * tccit_small_entry_summary rows for the period in one transaction. initData reads those rows back
 * into the grid, and closing the adjustment dialog opened from a quarter cell triggers a
 * recalculation and reload.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.calc.Observer;
import kd.taxc.tccit.common.enums.NssbDraftTypeEnum;
import kd.taxc.tccit.common.enums.XwqyyhDgMsgEnum;
import kd.taxc.tccit.common.utils.DataFormat;
import kd.taxc.tccit.common.utils.LocalDateUtils;

/**
 * Keeps per-form state in dataMap between calc and the save helpers it calls, while the static
 * filterMap is shared by all instances. Row keys are the strings "1" to "3" and column keys are
 * the six field names, which getKey joins into cache and result keys such as "2&quarter3".
 */
public class SmallEnterprisesTZFormPlugin extends AbstractEngine implements HyperLinkClickListener, Observer {

    // region 初始化全局变量、字段以及Map
    public static final String ROW1 = "1";
    public static final String ROW2 = "2";
    public static final String ROW3 = "3";
    /**
     * Maps each quarter to the two ewblxh values whose declaration rows are summed for it. The map
     * is static, so each construction puts the same four entries again.
     */
    public SmallEnterprisesTZFormPlugin() {
        filterMap.put("quarter1", Lists.newArrayList("1", "2"));
        filterMap.put("quarter2", Lists.newArrayList("3", "4"));
        filterMap.put("quarter3", Lists.newArrayList("5", "6"));
        filterMap.put("quarter4", Lists.newArrayList("7", "8"));
    }
    /**
     * Cell cache for one calc run: BigDecimal for quarter and average cells, Boolean for match
     * cells. Later cells read earlier ones from here, and the deduction and small-type helpers
     * read it after all cells are filled.
     */
    private Map<String, Object> dataMap = new HashMap<>();
    /**
     * This order fixes the grid row order and the item numbers 1 to 3 that initData assigns.
     */
    public static final List<String> itemTypes = Lists.newArrayList(ROW1, ROW2, ROW3);
    public static final String ITEM_NO = "itemno";
    public static final String ITEM_TYPE = "itemtype";
    public static final String QUARTER_1 = "quarter1";
    public static final String QUARTER_2 = "quarter2";
    public static final String QUARTER_3 = "quarter3";
    public static final String QUARTER_4 = "quarter4";
    public static final String YEAR_AVG = "yearavg";
    public static final String MATCH = "match";
    /**
     * Picks the quarterly branch in calcAmount and gives the columns getSum adds; iteration order
     * does not matter because the values are only summed.
     */
    public static final Set<String> QUARTERS = Sets.newHashSet("quarter1", "quarter2", "quarter3", "quarter4");

    private static final String TCCIT_QYSDS_JDTBXX = "tccit_qysds_jdtbxx";
    private static final String SBBID = "sbbid";
    private static final String EWBLXH = "ewblxh";

    /**
     * Inclusive upper limits for the yearly averages of rows 1, 2 and 3, in that order;
     * compareAmount counts a value equal to the limit as a match.
     */
    private static final BigDecimal LEVEL_1 = new BigDecimal("300");
    private static final BigDecimal LEVEL_2 = new BigDecimal("5000");
    private static final BigDecimal LEVEL_3 = new BigDecimal("3000000");
    private static final String ENTRYENTITY = "entryentity";

    private static final String TCCIT_SMALL_LIST = "tccit_small_list";
    private static final String ITEMNUMBER_PREFIX = "xwqyyhdg_";
    private static Map<String, List<String>> filterMap = new HashMap<>();

    // endregion

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl(ENTRYENTITY);
        // Hyperlink clicks in the grid are routed to hyperLinkClick below.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // canReCalc decides whether the stored figures are rebuilt before loading; either way
        // initData(true) then adds the three grid rows from what is stored, and if nothing is
        // stored the grid stays empty.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (canReCalc(customParams)) {
            calc(customParams);
        }
        initData(true);
    }

    /**
     * isnew true appends three new entry rows; false overwrites rows 0 to 2 in place, so those
     * rows must already exist, as after an earlier initData(true). Returns without touching the
     * grid when either stored table has no row for the organisation and period.
     */
    private void initData(boolean isnew) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));

        DynamicObjectCollection query = QueryServiceHelper.query("tccit_small_summary", "smalltype,smalldeductamount",
                new QFilter[]{orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(query)) {
            return;
        }

        String selectFields = "itemtype ,people ,totalamount,taxyearamount ";
        DynamicObjectCollection query2 = QueryServiceHelper.query("tccit_small_entry_summary", selectFields,
                new QFilter[]{orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(query2)) {
            return;
        }

        // Stored entry records are one per column and each carries all three row values, so this
        // loop transposes them back into row&column keys; for example the quarter2 record's
        // totalamount becomes key "2&quarter2".
        Map<String, BigDecimal> toMap =
                new HashMap<>();
        for (DynamicObject object : query2) {
            toMap.put(getKey(ROW1, object.getString("itemtype")), object.getBigDecimal("people"));
            toMap.put(getKey(ROW2, object.getString("itemtype")), object.getBigDecimal("totalamount"));
            toMap.put(getKey(ROW3, object.getString("itemtype")), object.getBigDecimal("taxyearamount"));
        }

        IDataModel model = this.getModel();
        DynamicObjectCollection entryEntity = model.getEntryEntity(ENTRYENTITY);
        int rowIndex = 0;
        for (String itemType : itemTypes) {
            DynamicObject entryRow = isnew ? entryEntity.addNew() : entryEntity.get(rowIndex);
            entryRow.set(ITEM_NO, rowIndex + 1);
            entryRow.set(ITEM_TYPE, itemType);
            // A key with no stored record yields null, which getFormatData shows as an empty
            // string.
            entryRow.set(QUARTER_1, getFormatData(itemType, QUARTER_1, toMap.get(getKey(itemType, QUARTER_1))));
            entryRow.set(QUARTER_2, getFormatData(itemType, QUARTER_2, toMap.get(getKey(itemType, QUARTER_2))));
            entryRow.set(QUARTER_3, getFormatData(itemType, QUARTER_3, toMap.get(getKey(itemType, QUARTER_3))));
            entryRow.set(QUARTER_4, getFormatData(itemType, QUARTER_4, toMap.get(getKey(itemType, QUARTER_4))));
            entryRow.set(YEAR_AVG, getFormatData(itemType, YEAR_AVG, toMap.get(getKey(itemType, YEAR_AVG))));
            entryRow.set(MATCH, getFormatData(itemType, MATCH, toMap.get(getKey(itemType, MATCH))));
            rowIndex++;
        }
        // Header fields come from the first summary row; calc writes a single summary row after
        // deleting the period's old ones.
        getModel().setValue("smalltype", query.get(0).getString("smalltype"));
        getModel().setValue("smalldeductamount", query.get(0).getBigDecimal("smalldeductamount"));
        this.getView().updateView(ENTRYENTITY);
    }

    /**
     * Turns a stored value into grid text by row and column: headcounts are rounded to whole
     * numbers, quarterly income cells show a fixed marker whatever their value, match cells show
     * the integer part, and everything else is rounded to two places. For example row 2, quarter1,
     * 1234.567 becomes "1234.57" before DataFormat.formatMicrometer is applied.
     */
    private String getFormatData(String rowType, String columnType, BigDecimal data) {
        if (data == null) {
            return "";
        }
        // This test comes first, so the headcount match cell is also rounded here rather than
        // reaching intValue.
        if (ROW1.equals(rowType)) {
            String text = data.setScale(0, RoundingMode.HALF_UP).toString();
            return DataFormat.formatMicrometer(text);
        }
        // calcAmount never derives quarterly taxable income and leaves zero there, so these cells
        // show this marker instead of a number.
        if (ROW3.equals(rowType) && QUARTERS.contains(columnType)) {
            return "<nolink>*";
        }
        if (MATCH.equals(columnType)) {
            return String.valueOf(data.intValue());
        }
        String text = data.setScale(2, RoundingMode.HALF_UP).toString();
        return DataFormat.formatMicrometer(text);
    }

    /**
     * The cells must be computed in this order: within a row the four quarters first, then the
     * yearly average that adds them from dataMap, then the match that reads the average. The save
     * step afterwards reads row 3's average and all three match flags from the same cache.
     */
    private void calc(Map<String, Object> customParams) {
        // 清空缓存
        dataMap.clear();
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // result holds what is saved and mirrors dataMap under the same getKey keys.
        Map<String, Object> result = new HashMap(16);
        for (String itemType : itemTypes) {
            result.put(getKey(itemType, QUARTER_1), calcAmount(itemType, QUARTER_1, customParams));
            result.put(getKey(itemType, QUARTER_2), calcAmount(itemType, QUARTER_2, customParams));
            result.put(getKey(itemType, QUARTER_3), calcAmount(itemType, QUARTER_3, customParams));
            result.put(getKey(itemType, QUARTER_4), calcAmount(itemType, QUARTER_4, customParams));
            result.put(getKey(itemType, YEAR_AVG), calcAmount(itemType, YEAR_AVG, customParams));
            result.put(getKey(itemType, MATCH), calcAmount(itemType, MATCH, customParams));
        }
        // The delete and the save share one transaction. On any exception both are rolled back and
        // the previous rows stay, and the exception is passed on to the caller.
        try (TXHandle txHandle = TX.required()) {
            try {
                clearCurrentPeriod(orgid, skssqq, skssqz);
                saveCurrentPeriod(customParams, result, orgid, skssqq, skssqz);
            } catch (Exception e) {
                txHandle.markRollback();
                throw e;
            }
        }
    }

    /**
     * Writes one summary row holding the small-type flag and the deduction amount, then six entry
     * records, one per column, each carrying the people, totalamount and taxyearamount values of
     * rows 1 to 3 for that column. For the match column these values are the Boolean flags from
     * calcAmount.
     */
    private void saveCurrentPeriod(Map<String, Object> customParams, Map<String, Object> result, Long orgid, Date skssqq, Date skssqz) {
        DynamicObjectCollection sum = new DynamicObjectCollection();

        ArrayList<String> columns = Lists.newArrayList(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4, YEAR_AVG, MATCH);

        DynamicObject dynamicObject =
                BusinessDataServiceHelper.newDynamicObject("tccit_small_summary");
        // Needs the full cache from calc, since both helpers read the match flags and row 3's
        // average from dataMap.
        Boolean smallType = getSmallType(customParams, dataMap);
        dynamicObject.set("orgid", orgid);
        dynamicObject.set("skssqq", skssqq);
        dynamicObject.set("skssqz", skssqz);
        // Stored as the text "true" or "false"; initData passes this text back to the form
        // unchanged.
        dynamicObject.set("smalltype",
                String.valueOf(smallType));
        dynamicObject.set("smalldeductamount", getSmallDeductAmount(smallType, dataMap, orgid, skssqq));
        sum.add(dynamicObject);

        // The header row is saved before the entries, and both saves run inside calc's
        // transaction.
        SaveServiceHelper.save(sum.toArray(new DynamicObject[0]));

        // 保存实体
        DynamicObjectCollection entryList = new DynamicObjectCollection();
        for (String column : columns) {
            DynamicObject entity =
                    BusinessDataServiceHelper.newDynamicObject("tccit_small_entry_summary");
            entity.set("orgid", orgid);
            entity.set("skssqq", skssqq);
            entity.set("skssqz", skssqz);
            entity.set("people", result.get(getKey(ROW1, column)));
            entity.set("totalamount", result.get(getKey(ROW2, column)));
            entity.set("taxyearamount", result.get(getKey(ROW3, column)));
            entity.set("itemtype", column);
            entryList.add(entity);
        }
        if (entryList != null && entryList.size() > 0) {
            SaveServiceHelper.save(entryList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Reads the first parameter value configured under code for the organisation over the calendar
     * year containing the given date, falling back to zero when none is found; the value must
     * parse as a decimal.
     */
    private BigDecimal getRate(String orgId, String code, Date year) {
        String firstDateOfYear = DateUtils.format(DateUtils.getFirstDateOfYear(year));
        String lastDateOfYear = DateUtils.format(DateUtils.getLastDateOfYear(year));
        List<String> deductionRateList =
                AssistService.queryAssistParams(code, orgId, firstDateOfYear, lastDateOfYear);
        return CollectionUtils.isEmpty(deductionRateList) ? BigDecimal.ZERO :
                new BigDecimal(deductionRateList.get(0));
    }

    /**
     * Computes the deduction only when the period qualifies and row 3's yearly average is above
     * zero and at most 3,000,000; otherwise it returns zero. With example rates xxwRate 0.2 and
     * xwRate 0.15, an average of 800,000 gives 800,000 × 0.05 = 40,000.00, and an average of
     * 2,000,000 gives 500,000 − 1,000,000 × 0.15 − 1,000,000 × 0.2 = 150,000.00. The average is
     * present after calc, since calcAmount caches it for row 3.
     */
    private BigDecimal getSmallDeductAmount(Boolean smallType, Map<String, Object> dataMap, Long orgid, Date skssqq) {
        // 从年平均值取值
        BigDecimal decimal = (BigDecimal) dataMap.get(getKey(ROW3, YEAR_AVG));
        // 扣除限额
        BigDecimal calc = BigDecimal.ZERO;
        BigDecimal million = new BigDecimal("1000000");
        // from 基础信息 小型微利企业优惠扣除比例（获取基础信息）
        BigDecimal xxwRate = getRate(String.valueOf(orgid), "XXWQYYHSL", skssqq);
        // Both rates are looked up even when the period does not qualify and the result stays
        // zero.
        BigDecimal xwRate = getRate(String.valueOf(orgid), "XWQYYHSL", skssqq);
        // 应纳税所得额计算公式
        if (smallType && decimal.compareTo(BigDecimal.ZERO) > 0 && decimal.compareTo(new BigDecimal("3000000")) <= 0) {
            // At exactly 1,000,000 this branch applies, and both branches agree there because the
            // excess term of the other becomes zero.
            if (decimal.compareTo(million) <= 0) {
                // base计算（年平均值 * （0.25-小型微利企业优惠扣除比例）
                calc = decimal.multiply((new BigDecimal("0.25")).subtract(xxwRate))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                // 年平均值 * 0.25 - （年平均值 - 100万） * 小微企业优惠比例 - 100万 * 小型微利企业优惠比例
                calc = decimal.multiply(new BigDecimal("0.25"))
                        .subtract(decimal.subtract(million).multiply(xwRate))
                        .subtract(million.multiply(xxwRate))
                        .setScale(2, BigDecimal.ROUND_HALF_UP);
            }
        }
        return calc;
    }

    /**
     * True only when the policy confirmation does not flag the period and all three yearly
     * averages are within their limits. The match flags are unboxed, so calc must have cached them
     * first.
     */
    private Boolean getSmallType(Map<String, Object> customParams, Map<String, Object> dataMap) {
        // 当存在预警消息时，小微企业优惠类型为“否”
        Boolean row1Match = (Boolean) dataMap.get(getKey(ROW1, MATCH));
        Boolean row2Match = (Boolean) dataMap.get(getKey(ROW2, MATCH));
        Boolean row3Match = (Boolean) dataMap.get(getKey(ROW3, MATCH));
        return !getIllegal(customParams) && row1Match && row2Match && row3Match;
    }

    /**
     * The summary table is cleared for the whole organisation and period, while entry records are
     * cleared only for the six column names this class writes.
     */
    private void clearCurrentPeriod(Long orgid, Date skssqq, Date skssqz) {
        QFilter itemtypeFilter = new QFilter("itemtype", QCP.in,
                Lists.newArrayList(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4, YEAR_AVG, MATCH));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        DeleteServiceHelper.delete("tccit_small_summary", new QFilter[] {orgFilter, dateFilter});
        DeleteServiceHelper.delete("tccit_small_entry_summary",
                new QFilter[] {itemtypeFilter, orgFilter, dateFilter});
    }

    /**
     * 计算单元格数据并缓存到dataMap
     */
    private Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {

        // 1. 从人数取值
        if (ROW1.equals(rowType)) {
            // 季度
            String itemnumber;
            // A quarterly value comes from saved adjustment details whenever any exist for this
            // row and quarter; their totalamount sum then replaces the declaration figure
            // entirely, even when that sum is zero.
            if (QUARTERS.contains(columnType)) {
                itemnumber = ITEMNUMBER_PREFIX + rowType;
                DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, ITEMNUMBER_PREFIX + columnType);
                BigDecimal divide;
                if (results.size() > 0) {
                    divide = results.stream().map(row -> row.getBigDecimal("totalamount")).collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
                } else {
                    // 纳税申报表（企业所得税月（季）度预缴纳税申报表（A类））按季取值
                    QFilter sbbIdFilter = new QFilter(SBBID, QCP.equals, getCurrentYearSbbId(customParams));
                    // For example quarter3 takes the declaration rows whose ewblxh is "5" or "6".
                    QFilter itemFilter = new QFilter(EWBLXH, QCP.in, filterMap.get(columnType));
                    // 汇总从业人数
                    BigDecimal sum = querySum(TCCIT_QYSDS_JDTBXX, "sum(cyrs) as cyrs", new QFilter[]{sbbIdFilter, itemFilter}, "cyrs");
                    // Halving the sum of the two rows gives their average: 12 and 15 give 27 / 2 =
                    // 13.5, rounded half-up to 14.
                    divide = divide(sum, 2, 0);
                }
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            }

            // 季度平均值
            else if (YEAR_AVG.equals(columnType)) {
                // 求和
                BigDecimal sum = getSum(rowType, QUARTERS);
                // Quarters 10, 11, 12 and 12 add to 45, and 45 / 4 = 11.25 rounds to 11.
                BigDecimal divide = divide(sum, 4, 0);
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            }

            // 看是否匹配
            else if (MATCH.equals(columnType)) {
                // A missing average counts as zero and therefore as a match.
                BigDecimal decimal = (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                Boolean match = compareAmount(decimal, LEVEL_1);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        }

        // 2. 从资产总值取值
        if (ROW2.equals(rowType)) {
            // 季度
            String itemnumber;
            // Same flow as row 1, but summing zcze and keeping two decimals.
            if (QUARTERS.contains(columnType)) {
                itemnumber = ITEMNUMBER_PREFIX + rowType;
                DynamicObjectCollection results = getSDTZOriginalAmount(customParams, itemnumber, ITEMNUMBER_PREFIX + columnType);
                BigDecimal divide;
                if (results.size() > 0) {
                    divide = results.stream().map(row -> row.getBigDecimal("totalamount")).collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
                } else {
                    // 纳税申报表（企业所得税月（季）度预缴纳税申报表（A类））按季取值
                    QFilter sbbIdFilter = new QFilter(SBBID, QCP.equals, getCurrentYearSbbId(customParams));
                    QFilter itemFilter = new QFilter(EWBLXH, QCP.in, filterMap.get(columnType));
                    // 汇总资产总额
                    BigDecimal sum = querySum(TCCIT_QYSDS_JDTBXX, "sum(zcze) as zcze", new QFilter[]{sbbIdFilter, itemFilter}, "zcze");
                    // Assets keep two decimals: 100.005 and 200 give 300.005 / 2 = 150.0025,
                    // rounded to 150.00.
                    divide = divide(sum, 2, 2);
                }
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            }
            // 季度平均值
            else if (YEAR_AVG.equals(columnType)) {
                BigDecimal sum = getSum(rowType, QUARTERS);
                BigDecimal divide = divide(sum, 4, 2);
                dataMap.put(getKey(rowType, columnType), divide);
                return divide;
            }

            // 看是否匹配
            else if (MATCH.equals(columnType)) {
                BigDecimal decimal = (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                // Compared against LEVEL_2, so an average of 5000.00 still matches.
                Boolean match = compareAmount(decimal, LEVEL_2);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        }

        // 3. 从应纳税所得额取值
        if (ROW3.equals(rowType)) {
            // 年度平均值取A100000行次7的本期金额汇总
            if (YEAR_AVG.equals(columnType)) {
                // Row 3 has no quarterly source; its yearly average comes straight from the income
                // summary table instead of from quarters.
                BigDecimal ynssde = getYnssde(customParams);
                dataMap.put(getKey(rowType, columnType), ynssde);
                return ynssde;
            } else if (MATCH.equals(columnType)) {
                BigDecimal decimal =
                        (BigDecimal) dataMap.getOrDefault(getKey(rowType, YEAR_AVG), BigDecimal.ZERO);
                // An average of exactly 3,000,000 still matches.
                Boolean match = compareAmount(decimal, LEVEL_3);
                dataMap.put(getKey(rowType, columnType), match);
                return match;
            }
        }

        // Every other combination, which in calc means row 3's four quarters, caches and returns
        // zero so the save still finds a value.
        dataMap.put(getKey(rowType, columnType), BigDecimal.ZERO);
        return BigDecimal.ZERO;
    }

    /**
     * Looks up the income summary rows for itemtype "0", ordered by id, and returns zzqcurrent
     * from the first; an empty result gives zero.
     */
    private BigDecimal getYnssde(Map<String, Object> customParams) {
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, Long.valueOf(orgid.toString()));
        QFilter dateFilter = new QFilter("skssqq", QCP.equals, skssqq).and(new QFilter("skssqz", QCP.equals, skssqz));
        QFilter itemtypeFilter = new QFilter("itemtype", QCP.equals, "0");
        DynamicObjectCollection query = QueryServiceHelper.query("tccit_dg_a100000_7_sum", "zzqcurrent",
                new QFilter[]{orgFilter, dateFilter, itemtypeFilter}, "id");
        return CollectionUtils.isEmpty(query) ? BigDecimal.ZERO : query.get(0).getBigDecimal("zzqcurrent");
    }

    /**
     * Returns TRUE when decimal is less than or equal to amount, so 300 against LEVEL_1 matches
     * and 301 does not; calcAmount passes zero instead of a missing average.
     */
    private Boolean compareAmount(BigDecimal decimal, BigDecimal amount) {
        // 和设置的值比较，小于等于则代表符合，否则代表预警
        Function<BigDecimal, Boolean> comparer = value -> {
            if (value.compareTo(amount) <= 0) {
                return Boolean.TRUE;
            }
            return Boolean.FALSE;
        };

        return comparer.apply(decimal);
    }

    /**
     * Division runs without a rounding mode; it cannot throw here because every caller divides by
     * 2 or 4, which always give a terminating decimal. The result is then rounded half-up to
     * newScale.
     */
    private BigDecimal divide(BigDecimal sum, int divisor, int newScale) {
        return sum.divide(new BigDecimal(divisor)).setScale(newScale, RoundingMode.HALF_UP);
    }

    /**
     * Builds cache keys such as "3&match"; no row or column name contains "&".
     */
    private String getKey(String rowType, String columnType) {
        return rowType + "&" + columnType;
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        int rowIndex = evt.getRowIndex();

        String fieldName = evt.getFieldName();
        String itemtype = (String) getModel().getValue(ITEM_TYPE, rowIndex);
        // The clicked field picks the adjustment column and the row's itemtype picks the item: a
        // click on quarter2 of row 1 gives entrytype "xwqyyhdg_quarter2" and itemnumber
        // "xwqyyhdg_1".
        String entrytype = ITEMNUMBER_PREFIX + evt.getFieldName();
        String itemnumber = ITEMNUMBER_PREFIX + itemtype;

        customParams.put("entrytype", entrytype);
        customParams.put("itemnumber", itemnumber);
        customParams.put("entryname", "");
        customParams.put("righttype", "2");
        customParams.put("qsy",
                ResManager.loadKDString("当前申报年份的最后一期预缴申报表", "SmallEnterprisesTZFormPlugin_0", "taxc-tccit", new Object[0]));
        customParams.put("sjlx", ResManager.loadKDString("四舍五入取整", "SmallEnterprisesTZFormPlugin_1", "taxc-tccit", new Object[0]));
        customParams.put("jslj", XwqyyhDgMsgEnum.getMsg("jslj", itemtype, fieldName));
        DynamicObjectCollection results =
                getSDTZOriginalAmount(customParams, itemnumber, entrytype);
        BigDecimal originalamount;
        // Without saved details the original amount is the text shown in the clicked cell; the
        // grouping commas are stripped so it parses as a BigDecimal, and a null cell counts as
        // zero.
        if (results.size() == 0) {
            // 添加原值字段 原值从填报取
            Object value = getModel().getValue(fieldName, rowIndex);
            String s = value == null ? "0" : String.valueOf(value);
            originalamount = new BigDecimal(s.replace(",", ""));
        } else {
            // Saved details are added by their amount field here, whereas calcAmount adds
            // totalamount.
            originalamount = results.stream().map(row -> row.getBigDecimal("amount"))
                    .collect(Collectors.reducing(BigDecimal.ZERO, BigDecimal::add));
        }
        // setScale(2) without a rounding mode requires the value to have at most two decimal
        // places, or it throws.
        customParams.put("originalamount", originalamount.setScale(2));
        customParams.put("closecallback", "closecallback");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(TCCIT_DETAIL_TZ_DIALOG);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setStatus(OperationStatus.ADDNEW);
        parameter.setCustomParams(customParams);
        // This action id must equal the string tested in closedCallBack, or closing the dialog
        // will not start a recalculation.
        CloseCallBack closeCallBack = new CloseCallBack(this, TCCIT_SMALL_LIST);
        parameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(parameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After the dialog closes, the stored figures are rebuilt so saved adjustments take
        // effect, initData(false) rewrites the three existing rows, and markEditCells is called
        // with the ADJUST_RECORD number.
        if ("tccit_small_list".equals(closedCallBackEvent.getActionId())) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            calc(customParams);
            initData(false);
            markEditCells(getEntryName(), NssbDraftTypeEnum.ADJUST_RECORD.getNumber());
        }
    }

    public static final String TCCIT_DETAIL_TZ_DIALOG = "tccit_detail_tz_dialog";
    private static final String TCCIT_ADJUST_DETAIL = "tccit_adjust_detail";

    /**
     * Returns every adjustment detail for the organisation, period, item and column; callers read
     * amount or totalamount from it, and an empty collection means no adjustment was saved.
     */
    private DynamicObjectCollection getSDTZOriginalAmount(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = getTzQFilters(customParams, itemnumber, entrytype);
        return QueryServiceHelper.query(TCCIT_ADJUST_DETAIL, "id,amount,totalamount",
                qFilters.toArray(new QFilter[qFilters.size()]));
    }

    private List<QFilter> getTzQFilters(Map<String, Object> customParams, String itemnumber, String entrytype) {
        List<QFilter> qFilters = new ArrayList<>(8);
        // 按组织、所属期间、项目编码和调整列过滤
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        // This entity keys the organisation as org, not orgid as the summary tables do.
        qFilters.add(new QFilter("org", QCP.equals, Long.parseLong((String) orgid)));
        qFilters.add(new QFilter("skssqq", QCP.equals, skssqq));
        qFilters.add(new QFilter("skssqz", QCP.equals, skssqz));
        // An item matches with or without a trailing underscore, for example "xwqyyhdg_2" and
        // "xwqyyhdg_2_".
        qFilters.add(
                new QFilter("itemnumber", QCP.equals, itemnumber)
                        .or(new QFilter("itemnumber", QCP.equals, itemnumber + "_")));
        qFilters.add(new QFilter("entrytype", QCP.equals, entrytype));
        return qFilters;
    }

    // 取当年最后一期（12月或4季度）预缴申报表中最新的一条
    private String getCurrentYearSbbId(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        // Both candidate periods end on the last day of skssqq's year: a December monthly return
        // or a fourth-quarter return.
        int yearOfDate = DateUtils.getYearOfDate(skssqq);
        Date lastYearBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 1));
        Date lastYearEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        Date lastQuarterBegin = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 10, 1));
        Date lastQuarterEnd = LocalDateUtils.localDate2Date(LocalDate.of(yearOfDate, 12, 31));
        QFilter orgFilter = new QFilter("org", QCP.equals, orgid);
        QFilter monthFilter = new QFilter("skssqq", QCP.equals, lastYearBegin).and(new QFilter("skssqz", QCP.equals, lastYearEnd));
        QFilter quarterFilter = new QFilter("skssqq", QCP.equals, lastQuarterBegin).and(new QFilter("skssqz", QCP.equals, lastQuarterEnd));
        // Only returns of type "qysdsjb" that are being edited or already declared are considered.
        QFilter typeFilter = new QFilter("type", QCP.equals, "qysdsjb");
        QFilter declareStatusFilter = new QFilter("declarestatus", QCP.in, Lists.newArrayList("editing", "declared"));
        DynamicObjectCollection temp =
                QueryServiceHelper.query("tcvat_nsrxx", " * ", new QFilter[]{orgFilter, monthFilter.or(quarterFilter), typeFilter, declareStatusFilter});
        // With no matching return an empty id is returned, and calcAmount then filters the
        // declaration detail on that empty id.
        if (CollectionUtils.isEmpty(temp)) {
            return "";
        }
        // Sorted newest modifytime first; reversing nullsFirst puts rows without a modify time
        // last, so such a row is chosen only when no dated row exists.
        temp.sort(Comparator.comparing((DynamicObject row) -> row.getDate("modifytime"),
                Comparator.nullsFirst(Comparator.naturalOrder())).reversed());
        return temp.get(0).getString("id");
    }

    /**
     * 查询汇总值，无数据时返回0
     */
    private BigDecimal querySum(String entityName, String selectFields, QFilter[] filters, String alias) {
        // Returns zero when the query gives null or no rows; otherwise the alias column of the
        // first row.
        DynamicObjectCollection query = QueryServiceHelper.query(entityName, selectFields, filters);
        BigDecimal result = query == null || query.size() == 0 ? BigDecimal.ZERO : query.get(0).getBigDecimal(alias);
        return result;
    }

    /**
     * Adds the cached values of rowType over the given columns; each of them must already be
     * cached, since adding a null throws.
     */
    private BigDecimal getSum(String rowType, Set<String> columns) {
        return columns.stream().map(column -> (BigDecimal) dataMap.get(getKey(rowType, column))).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Reads the illegal flag of the first policy confirmation whose start and end dates equal the
     * period; with no record the result is FALSE.
     */
    private Boolean getIllegal(Map<String, Object> customParams) {
        Long orgid = Long.parseLong((String) customParams.get("orgid"));
        Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
        QFilter orgFilter = new QFilter("orgid", QCP.equals, orgid);
        QFilter dateFilter =
                new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
        DynamicObjectCollection policyConfirm =
                QueryServiceHelper.query("tccit_policy_confirm", "illegal", new QFilter[] {orgFilter, dateFilter});
        if (CollectionUtils.isEmpty(policyConfirm)) {
            return Boolean.FALSE;
        }
        return policyConfirm.get(0).getBoolean("illegal");
    }

    /**
     * Rebuilds and stores the figures without reloading the grid, unlike closedCallBack.
     */
    @Override
    public void calcSummery(Map<String, Object> customParams) {
        calc(customParams);
    }

    /**
     * Converts the EngineModel's org id and date strings and passes them to the six-argument
     * clearCurrentPeriod once for each of the two stored tables.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_small_summary", null);
        clearCurrentPeriod(null, orgid, skssqq, skssqz, "tccit_small_entry_summary", null);
    }

    /**
     * Only the four quarter columns are linked cells; the average and match columns are derived
     * from them.
     */
    @Override
    public Set<String> linkAmountCellNames(String entryName) {
        return Sets.newHashSet(QUARTER_1, QUARTER_2, QUARTER_3, QUARTER_4);
    }

    /**
     * Adds the same entrytype and itemnumber values that hyperLinkClick builds, plus the raw
     * column name as columnType, to the form's custom parameters and returns that map.
     */
    @Override
    public Map<String, Object> createParams(DynamicObject row, String column) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String itemtype = row.getString(ITEM_TYPE);
        String entrytype = ITEMNUMBER_PREFIX + column;
        String itemnumber = ITEMNUMBER_PREFIX + itemtype;
        customParams.put("entrytype", entrytype);
        customParams.put("columnType", column);
        customParams.put("itemnumber", itemnumber);
        return customParams;
    }

    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        // Declares, under this class's simple name, a dependency on DkynssdeTZFormPlugin, also by
        // simple name; the double-brace initializer creates an anonymous HashMap subclass.
        return new HashMap<String, List<String>>() {
            {
                put(SmallEnterprisesTZFormPlugin.class.getSimpleName(), Collections.singletonList(DkynssdeTZFormPlugin.class.getSimpleName()));
            }
        };
    }
}
