/*
 * Computes each row of a tax-amount summary draft and handles a user's edit of one of its rows.
 * calcAmount is called once per row type and column. It reads other drafts' summary entities,
 * tax-credit data and the latest prepayment return, and takes earlier rows from the shared
 * dataMap. So row 3 needs rows 1 and 2, row 6 needs rows 3 to 5, and row 17 needs rows 11 and 16;
 * a missing key counts as zero. packageData shows rows 2 and 15 as percentages. propertyChanged
 * validates a new row-15 value, checks draft and return status, then recomputes and saves rows 15
 * to 17 and rebuilds the form. The isContinue flag keeps the rollback of a rejected edit from
 * re-entering that logic.
 */
package kd.taxc.tccit.formplugin.account;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.FieldEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.draft.AdjustService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.common.dto.DraftProperties;
import kd.taxc.tccit.common.enums.DraftSummaryEnum;
import kd.taxc.tccit.formplugin.draft.AbstractSummaryPlugin;

/**
 * 税额计算汇总表
 */
public class SejsSetzSummaryPlugin extends AbstractSummaryPlugin {

    public static final String RULE_DETAIL_ENTRY_NAME = "tccit_dg_a100000_1_det";

    /**
     * Entity that getDeclareType reads the declaretype from, keyed by org and period end date.
     */
    private static final String TCCIT_POLICY_CONFIRM = "tccit_policy_confirm";

    /**
     * Set to false just before a rejected edit is rolled back, so the propertyChanged call fired
     * by that rollback skips the row-15 logic. rollbackPropertyChange sets it back to true.
     */
    private Boolean isContinue = Boolean.TRUE;

    @Override
    public DraftSummaryEnum getDraftSummaryEnum() {
        return DraftSummaryEnum.SEJS;
    }

    /**
     * Runs for each cell being formatted. In the amount column of rows 2 and 15, the stored
     * fraction is shown as a percentage, so 0.25 becomes 25.00%.
     */
    @Override
    protected void packageData(PackageDataEvent e) {
        FieldEdit columnDesc = (FieldEdit)e.getSource();
        DynamicObject rowData = e.getRowData();
        String rowKey = rowData.getString("itemtype");
        String columnDescKey = columnDesc.getKey();
        if (columnDescKey.equals("amount")) {
            if (Arrays.asList("2", "15").contains(rowKey)) {
                // 转为百分比格式
                Object formatValue1 = e.getFormatValue();
                String preStr = "";
                // A format value that is neither a BigDecimal nor a String stays zero and shows as
                // 0.00%.
                BigDecimal formatValue = BigDecimal.ZERO;
                if (formatValue1 instanceof BigDecimal) {
                    formatValue = (BigDecimal) formatValue1;
                } else if (formatValue1 instanceof String) {
                    String formatValue1Str = String.valueOf(formatValue1);
                    // A '<nolink>' prefix is removed before parsing and put back in front of the
                    // percentage, so the cell keeps that marker.
                    if(formatValue1Str.startsWith("<nolink>")){
                        preStr = "<nolink>";
                        formatValue1Str = formatValue1Str.replace(preStr, "");
                    }
                    formatValue = new BigDecimal(formatValue1Str);
                }
                // Half-up rounding to two places: 0.12345 × 100 = 12.345, which shows as 12.35%.
                BigDecimal divide = formatValue.multiply(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                e.setFormatValue(preStr + divide + "%");
            }
        }

        // This runs for every packaged cell, not only amount cells, so skssqq is parsed and the
        // visibility is set again on each call.
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        int year = DateUtils.getYearOfDate(skssqq);
        // 2024年以后的期间隐藏以下字段
        if (year > 2024) {
            getView().setVisible(Boolean.FALSE, new String[]{"qwnddme", "qsinddme", "qsnddme", "qenddme", "qynddme"});
        }
    }

    /**
     * The entry name is left blank, and the entry type comes from getEntrytype. The same value is
     * later passed to AdjustService for rows 10a to 10d.
     */
    @Override
    protected void putCustomParams(Map<String, Object> customParams) {
        customParams.put("entryname", "");
        customParams.put("entrytype", getEntrytype(customParams));
    }

    @Override
    protected String getEntrytype(Map<String, Object> customParams) {
        return "sejssetzsummary";
    }

    /**
     * The amount cell takes the stored amount after formatData has processed it with the row's
     * item type.
     */
    @Override
    protected void setAmountCell(DynamicObject row, DynamicObject dataObject, String itemType) {
        row.set("amount", formatData(dataObject.getBigDecimal("amount"), itemType));
    }

    /**
     * Holds row types 1 to 17 except 15; sub rows 10a to 10d are not in the set either.
     */
    @Override
    public Set<String> getTitles() {
        return Sets.newHashSet("1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "16", "17");
    }

    /**
     * Each branch applies only to its own row type and the amount column, so any other column
     * returns zero. Most branches fall through to the final return; rows 10 and 10a to 10d return
     * early.
     */
    @Override
    public Object calcAmount(String rowType, String columnType, Map<String, Object> customParams) {
        BigDecimal amount = BigDecimal.ZERO;

        // A fresh filter list is built on each call. A branch appends its own itemtype filter, and
        // only one row branch runs per call, so filters from different rows never mix here.
        ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);

        if ("1".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "0"));
            // Row 1 is the zzqcurrent value of the item-type 0 record in tccit_dg_a100000_7_sum.
            amount = getOne(rowType, columnType, "tccit_dg_a100000_7_sum", "zzqcurrent", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "zzqcurrent");
        }

        if ("2".equals(rowType) && "amount".equals(columnType)) {
            // Row 2 is a fixed rate, which packageData shows as 25.00%.
            amount = BigDecimal.valueOf(0.25);
        }

        if ("3".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount1 = dataMap.getOrDefault(getKey("1", columnType), BigDecimal.ZERO);
            BigDecimal amount2 = dataMap.getOrDefault(getKey("2", columnType), BigDecimal.ZERO);
            // Row 3 is row 1 × row 2, rounded to cents and floored at zero. For example,
            // 1,000,000.00 × 0.25 = 250,000.00, while a negative row 1 gives 0.
            amount = amount1.multiply(amount2).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }
        }

        if ("4".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "in", Lists.newArrayList("4", "5", "6")));
            DynamicObjectCollection tccit_setz_jmyhhz_summary = QueryServiceHelper.query("tccit_setz_jmyhhz_summary", "itemtype,amountorratio", baseQfilters.toArray(new QFilter[baseQfilters.size()]));
            // When two records share an itemtype, the merge function keeps the first one.
            Map<String, DynamicObject> collect = tccit_setz_jmyhhz_summary.stream().collect(Collectors.toMap(a -> a.getString("itemtype"), b -> b, (v1, v2) -> v1));
            BigDecimal amount4 = collect.get("4") == null ? BigDecimal.ZERO : collect.get("4").getBigDecimal("amountorratio");
            BigDecimal amount5 = collect.get("5") == null ? BigDecimal.ZERO : collect.get("5").getBigDecimal("amountorratio");
            BigDecimal amount6 = collect.get("6") == null ? BigDecimal.ZERO : collect.get("6").getBigDecimal("amountorratio");

            // Row 4 is item 4 − item 5 + item 6, clamped between zero and row 3. Items 100, 20 and
            // 10 give 90; if row 3 is 60, the result becomes 60.
            amount = amount4.subtract(amount5).add(amount6);
            BigDecimal amount3 = dataMap.get(getKey("3", columnType));
            amount3 = amount3 == null ? BigDecimal.ZERO : amount3;
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }else if(amount.compareTo(amount3) > 0){
                amount = amount3;
            }
        }

        if ("5".equals(rowType) && "amount".equals(columnType)) {  // 5取近六个年度累计数与当年数中的较小值
            Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
            Long orgid = Long.parseLong((String)customParams.get("orgid"));
            int yearOfDate = DateUtils.getYearOfDate(skssqq);
            // The list holds six years, the start year and the five before it, so a start year of
            // 2023 queries 2023 down to 2018.
            ArrayList<String> years = new ArrayList<>(8);
            for (int i = 0; i <= 5; i++) {
                years.add(String.valueOf(yearOfDate - i));
            }
            QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));
            QFilter qFilter = new QFilter("nd", "in", years).and("orgid", "=", orgid).and(dateFilter);
            // Both queries also require an exact match on the period start and end dates, not just
            // the year.
            BigDecimal amount1 = getSum(rowType, columnType, "tccit_yh_taxcredit_data", "sum(bnsjdmdgndse) as bnsjdmdgndse", qFilter.toArray(), "bnsjdmdgndse");

            QFilter qFilter1 = new QFilter("nd", "=", String.valueOf(yearOfDate)).and("orgid", "=", orgid).and(dateFilter);
            BigDecimal amount2 = getOne(rowType, columnType, "tccit_yh_taxcredit_data", "bndmqynse", qFilter1.toArray(), "bndmqynse");

            // For example, a six-year sum of 300 against a current-year value of 200 gives 200;
            // when they are equal, the sum is used.
            amount = amount1.compareTo(amount2) > 0 ? amount2: amount1;
        }

        if ("6".equals(rowType) && "amount".equals(columnType)) {   // 6为 3-4-5
            BigDecimal amount3 = dataMap.getOrDefault(getKey("3", columnType), BigDecimal.ZERO);
            BigDecimal amount4 = dataMap.getOrDefault(getKey("4", columnType), BigDecimal.ZERO);
            BigDecimal amount5 = dataMap.getOrDefault(getKey("5", columnType), BigDecimal.ZERO);
            // Unlike rows 3, 4 and 9, row 6 is not floored and can be negative.
            amount = amount3.subtract(amount4).subtract(amount5);
        }

        if ("7".equals(rowType) && "amount".equals(columnType)) {
        }

        if ("8".equals(rowType) && "amount".equals(columnType)) {
        }

        if ("9".equals(rowType) && "amount".equals(columnType)) {   // 9为 6+7-8
            BigDecimal amount6 = dataMap.getOrDefault(getKey("6", columnType), BigDecimal.ZERO);
            BigDecimal amount7 = dataMap.getOrDefault(getKey("7", columnType), BigDecimal.ZERO);
            BigDecimal amount8 = dataMap.getOrDefault(getKey("8", columnType), BigDecimal.ZERO);
            // Rows 7 and 8 are read from dataMap like the others and default to zero when absent.
            // The result is floored at zero.
            amount = amount6.add(amount7).subtract(amount8);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }
        }

        // These shared inputs serve rows 10 to 17. orgid must be a numeric String because it is
        // cast and then parsed. The prepayment return lookup runs on every call, whatever the row.
        Object orgid = customParams.get("orgid");
        Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
        Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
        String entrytype = getEntrytype(customParams);
        Object yjLastSbbid = getYjLastSbbid((String)orgid, (String)customParams.get("skssqq"), (String)customParams.get("skssqz"));

        if ("10".equals(rowType) && "amount".equals(columnType)) {
            // The helpers for 10a to 10d cache their results in dataMap. Row 10 and the later
            // calls for each sub row therefore see the same values without querying again.
            BigDecimal amount10a = get10aAmount(Long.parseLong((String)orgid), skssqq, skssqz, entrytype, String.valueOf(yjLastSbbid));
            BigDecimal amount10b = get10bAmount(Long.parseLong((String)orgid), skssqq, skssqz, entrytype, String.valueOf(yjLastSbbid));
            BigDecimal amount10c = get10cdAmountByRowType(Long.parseLong((String)orgid), skssqq, skssqz,"10c", entrytype);
            BigDecimal amount10d = get10cdAmountByRowType(Long.parseLong((String)orgid), skssqq, skssqz,"10d", entrytype);
            // Row 10 is the four parts added together, rounded to cents and floored at zero. Parts
            // of 100, 50, −20 and 0 give 130.00.
            amount = amount10a.add(amount10b).add(amount10c).add(amount10d).setScale(2, BigDecimal.ROUND_HALF_UP);
            if (amount.compareTo(BigDecimal.ZERO) < 0) {
                amount = BigDecimal.ZERO;
            }
            return amount;
        }

        if ("10a".equals(rowType) && "amount".equals(columnType)) {
            // Sub rows return the cached or newly computed value as is, without the rounding or
            // floor used for row 10.
            return get10aAmount(Long.parseLong((String)orgid), skssqq, skssqz, entrytype, String.valueOf(yjLastSbbid));
        }

        if ("10b".equals(rowType) && "amount".equals(columnType)) {
            return get10bAmount(Long.parseLong((String)orgid), skssqq, skssqz, entrytype, String.valueOf(yjLastSbbid));
        }

        if ("10c".equals(rowType) && "amount".equals(columnType)) {
            return get10cdAmountByRowType(Long.parseLong((String)orgid), skssqq, skssqz, rowType, entrytype);
        }
        if ("10d".equals(rowType) && "amount".equals(columnType)) {
            return get10cdAmountByRowType(Long.parseLong((String)orgid), skssqq, skssqz, rowType, entrytype);
        }

        if ("11".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount9 = dataMap.getOrDefault(getKey("9", columnType), BigDecimal.ZERO);
            BigDecimal amount10 = dataMap.getOrDefault(getKey("10", columnType), BigDecimal.ZERO);
            // Row 11 is not floored, so a row 10 larger than row 9 makes it negative.
            amount = amount9.subtract(amount10);
        }

        if ("12".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "in", Lists.newArrayList("3a", "4")));
            // Row 12 adds the amounts of items 3a and 4 in tccit_seft_hznsqy_summary. Rows 13 and
            // 14 each read a single item, 3b and 3d.
            amount = getSum(rowType, columnType, "tccit_seft_hznsqy_summary", "sum(amount) as amount"
                    , baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }

        if ("13".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "3b"));
            amount = getOne(rowType, columnType, "tccit_seft_hznsqy_summary", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }

        if ("14".equals(rowType) && "amount".equals(columnType)) {
            baseQfilters.add(new QFilter("itemtype", "=", "3d"));
            amount = getOne(rowType, columnType, "tccit_seft_hznsqy_summary", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        }

        if ("15".equals(rowType) && "amount".equals(columnType)) {
            // The fraction is put into dataMap explicitly so the row 16 branch can read it.
            amount = getJzfd(String.valueOf(orgid), skssqq, skssqz);
            dataMap.put(getKey(rowType, columnType), amount);
        }

        if ("16".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount11 = dataMap.getOrDefault(getKey("11", columnType), BigDecimal.ZERO);
            BigDecimal amount15 = dataMap.getOrDefault(getKey("15", columnType), BigDecimal.ZERO);
            // Row 16 depends on rows 11 and 15, and row 17 depends on rows 11 and 16. Rows 15, 16
            // and 17 must therefore be computed in that order.
            amount = calAmount16(String.valueOf(orgid), skssqz, rowType, columnType, customParams, baseQfilters, amount11, amount15);
            dataMap.put(getKey(rowType, columnType), amount);
        }

        if ("17".equals(rowType) && "amount".equals(columnType)) {
            BigDecimal amount11 = dataMap.getOrDefault(getKey("11", columnType), BigDecimal.ZERO);
            BigDecimal amount16 = dataMap.getOrDefault(getKey("16", columnType), BigDecimal.ZERO);
            amount = calAmount17(String.valueOf(orgid), skssqz, rowType, columnType, customParams, baseQfilters, amount11, amount16);
            dataMap.put(getKey(rowType, columnType), amount);
        }

        return amount;
    }

    /**
     * Declare type 100, or 210, 220 or 230 without the share flag, gives row 11 × 0.4 × row 15,
     * unrounded: 1000 × 0.4 × 0.5 = 200. Types 210 to 230 with the share flag take item 6 of
     * tccit_seft_hznsqy_summary. Any other type, including the empty string returned when no
     * policy record exists, gives zero.
     */
    private BigDecimal calAmount16(String orgid, Date skssqz, String rowType, String columnType, Map<String, Object> customParams, ArrayList<QFilter> baseQfilters, BigDecimal amount11, BigDecimal amount15) {
        BigDecimal amount = BigDecimal.ZERO;
        String declaretype = getDeclareType(orgid, skssqz);
        boolean isZjg = "210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype);
        boolean isShare = false;
        if (isZjg) {
            DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgid, (String)customParams.get("skssqz"), "qysds", "2");
            // The group query uses the qysds tax type. Only the first group row whose orgrow.orgid
            // equals this org supplies the share flag, and no such row means not shared.
            DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgid)).findFirst().orElse(null);
            isShare = object != null && object.getBoolean("share");
        }
        if ("100".equals(declaretype) || (isZjg && !isShare)) {
            amount = amount11.multiply(new BigDecimal("0.4")).multiply(amount15);
        } else if (isZjg && isShare) {
            baseQfilters.add(new QFilter("itemtype", "=", "6"));
            amount = getOne(rowType, columnType, "tccit_seft_hznsqy_summary", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        } else {
            amount = BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Uses the same declare-type split as calAmount16. In the plain case, row 17 is row 11 − row
     * 16, so 1000 − 200 = 800. In the shared case it is item 7 of tccit_seft_hznsqy_summary;
     * otherwise it is zero.
     */
    private BigDecimal calAmount17(String orgid, Date skssqz, String rowType, String columnType, Map<String, Object> customParams, ArrayList<QFilter> baseQfilters, BigDecimal amount11, BigDecimal amount16) {
        BigDecimal amount = BigDecimal.ZERO;
        String declaretype = getDeclareType(String.valueOf(orgid), skssqz);
        boolean isZjg = "210".equals(declaretype) || "220".equals(declaretype) || "230".equals(declaretype);
        boolean isShare = false;
        if (isZjg) {
            DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(String.valueOf(orgid), (String)customParams.get("skssqz"), "qysds", "2");
            // The org id is compared as a String against orgrow.orgid, as in calAmount16.
            DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgid)).findFirst().orElse(null);
            isShare = object != null && object.getBoolean("share");
        }
        if ("100".equals(declaretype) || (isZjg && !isShare)) {
            amount = amount11.subtract(amount16);
        } else if (isZjg && isShare) {
            baseQfilters.add(new QFilter("itemtype", "=", "7"));
            amount = getOne(rowType, columnType, "tccit_seft_hznsqy_summary", "amount", baseQfilters.toArray(new QFilter[baseQfilters.size()]), "amount");
        } else {
            amount = BigDecimal.ZERO;
        }
        return amount;
    }

    /**
     * Matches the policy confirmation on org and exact end date. When none is found it returns the
     * empty string, which none of the declare-type checks accept.
     */
    public String getDeclareType(String orgid, Date endDate) {
        QFilter qFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", "=", endDate);
        DynamicObject dyo = QueryServiceHelper.queryOne(TCCIT_POLICY_CONFIRM, "declaretype", new QFilter[] {qFilter, qFilter1});
        if (null == dyo) {
            return "";
        } else {
            return dyo.getString("declaretype");
        }
    }

    /**
     * The row-15 amount already saved on this period's SEJS bill takes priority. That keeps a
     * value the user saved through propertyChanged when rows are recomputed. Only when no such
     * record exists is the jmbl of a matching tccit_other_deductions entry used, and zero when
     * that is also absent.
     */
    private BigDecimal getJzfd(String orgid, Date startDate, Date endDate) {
        QFilter itemtypeFilter = new QFilter("itemtype", "=", "15");
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter dateFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));

        DynamicObject object = QueryServiceHelper.queryOne(DraftSummaryEnum.SEJS.getBill(), "id,itemno,itemtype,amount,orgid,skssqq,skssqz",
                new QFilter[]{orgFilter, dateFilter, itemtypeFilter});
        if (object != null) {
            return object.getBigDecimal("amount");
        } else {
            QFilter filter = new QFilter("org", "=", Long.parseLong(orgid));
            filter.and(new QFilter("year", ">=", startDate));
            filter.and(new QFilter("year", "<=", DateUtils.getDayLast(endDate)));
            // The year must fall between the period start and the last day of the period end, and
            // the entry must belong to the fixed project id.
            filter.and(new QFilter("entryentity.project", "=", 1117362391177236484L));
            DynamicObjectCollection collection = QueryServiceHelper.query("tccit_other_deductions",
                    "org,year,entryentity.project.number,entryentity.type,entryentity.jmbl,entryentity.jmse",
                    new QFilter[] {filter});
            if (EmptyCheckUtils.isNotEmpty(collection)) {
                // When several deduction rows match, only the first row's jmbl is used.
                return collection.get(0).getBigDecimal("entryentity.jmbl");
            }
        }
        return BigDecimal.ZERO;
    }

    /**
     * Caches row 10a under its dataMap key on first use. The value is the prepayment return total
     * plus the manual adjustment AdjustService holds for row 10a.
     */
    private BigDecimal get10aAmount(Long orgid, Date skssqq, Date skssqz, String entrytype, String yjLastSbbid) {
        String rowType = "10a";
        String key10a = getKey(rowType, "amount");
        if (dataMap.containsKey(key10a)) {
            return dataMap.get(key10a);
        } else {
            BigDecimal amount = getGqyjybtsdehj(rowType, "amount", yjLastSbbid);
            BigDecimal adjustamount = AdjustService.getAdjustAmount(orgid, skssqq, skssqz, rowType, entrytype);
            amount = BigDecimalUtil.addObjects(amount, adjustamount);
            dataMap.put(key10a, amount);
            return amount;
        }
    }

    /**
     * Caches row 10b the same way. It uses the other-region prepaid amount from the prepayment
     * return plus the row 10b adjustment.
     */
    private BigDecimal get10bAmount(Long orgid, Date skssqq, Date skssqz, String entrytype, String yjLastSbbid) {
        String rowType = "10b";
        String key10b = getKey(rowType, "amount");
        if (dataMap.containsKey(key10b)) {
            return dataMap.get(key10b);
        } else {
            BigDecimal amount = getTdywljyyjsdse(rowType, "amount", yjLastSbbid);
            BigDecimal adjustamount = AdjustService.getAdjustAmount(orgid, skssqq, skssqz, rowType, entrytype);
            amount = BigDecimalUtil.addObjects(amount, adjustamount);
            dataMap.put(key10b, amount);
            return amount;
        }
    }

    /**
     * Rows 10c and 10d come only from AdjustService adjustments for the given row type, cached
     * under that row's key.
     */
    private BigDecimal get10cdAmountByRowType(Long orgid, Date skssqq, Date skssqz, String rowType, String entrytype) {
        String key10cd = getKey(rowType, "amount");
        if (dataMap.containsKey(key10cd)) {
            return dataMap.get(key10cd);
        } else {
            BigDecimal adjustamount10cd = AdjustService.getAdjustAmount(orgid, skssqq, skssqz, rowType, entrytype);
            dataMap.put(key10cd, adjustamount10cd);
            return adjustamount10cd;
        }
    }

    /**
     * Gives zero when the return id is null. Otherwise it reads sjyyjsdse + ybtsdse from line
     * ewblxh 1 of tccit_qysds_zb for that return.
     */
    private BigDecimal getGqyjybtsdehj(String rowType, String columnType, Object yjLastSbbid) {
        BigDecimal amount = BigDecimal.ZERO;
        if (yjLastSbbid != null) {
            QFilter qFilter = new QFilter("ewblxh", "=", "1");
            QFilter qFilter1 = new QFilter("sbbid", "=", String.valueOf(yjLastSbbid));
            amount = getOne(rowType, columnType, "tccit_qysds_zb", "sum(sjyyjsdse+ybtsdse) as resamount", new QFilter[] {qFilter, qFilter1}, "resamount");
        }
        return amount;
    }

    /**
     * Gives zero when the return id is null. Otherwise it reads tdywyjzsdse from line ewblxh 1 of
     * tccit_qysds_zb for that return.
     */
    private BigDecimal getTdywljyyjsdse(String rowType, String columnType, Object yjLastSbbid) {
        BigDecimal amount = BigDecimal.ZERO;
        if (yjLastSbbid != null) {
            QFilter qFilter = new QFilter("ewblxh", "=", "1");
            QFilter qFilter1 = new QFilter("sbbid", "=", String.valueOf(yjLastSbbid));
            amount = getOne(rowType, columnType, "tccit_qysds_zb", "sum(tdywyjzsdse) as resamount", new QFilter[] {qFilter, qFilter1}, "resamount");
        }
        return amount;
    }

    /**
     * With an ajsb tax limit, the search starts on the first day of the quarter that holds the
     * period end. With aysb it starts on the first day of that month. Any other limit keeps
     * skssqq. It then takes the id of the qysdsjb return covering that start through skssqz, or
     * null when there is none.
     */
    private Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        if (StringUtil.equals(taxLimit, "ajsb")) {
            start = DateUtils.getFirstDateOfSeason(end);
        } else if (StringUtil.equals(taxLimit, "aysb")) {
            start = DateUtils.getFirstDateOfMonth(end);
        }
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz, null);
        return dynamicObject == null ? null : dynamicObject.get("id");
    }

    /**
     * Removes the stored SEJS bill records for the model's org and period.
     */
    @Override
    public void deleteData(EngineModel model) {
        Long orgid = Long.parseLong(model.getOrgId());
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        clearCurrentPeriod(null, orgid, skssqq, skssqz, DraftSummaryEnum.SEJS.getBill(), null);
    }

    /**
     * A double-brace anonymous HashMap lists, under this class's simple name, the simple names of
     * the four plugins this node depends on.
     */
    @Override
    public Map<String, List<String>> getNodeDependentOn() {
        return new HashMap<String, List<String>>() {{
            put(SejsSetzSummaryPlugin.class.getSimpleName(),
                    Lists.newArrayList(DkynssdeTZFormPlugin.class.getSimpleName(),
                            DeductPreferentialSummaryPlugin.class.getSimpleName(),
                            YhTaxCreditFormPlugin.class.getSimpleName(),
                            HznsqySeftSummaryPlugin.class.getSimpleName()));
        }};
    }

    /**
     * Builds one DraftProperties per SEJS item type, passing the item type for all three
     * constructor arguments.
     */
    @Override
    public List<DraftProperties> getDraftProperties() {
        List<DraftProperties> list = new ArrayList<>(16);
        ArrayList<String> itemTypes = DraftSummaryEnum.SEJS.getItemTypes();
        for (String itemType : itemTypes) {
            list.add(new DraftProperties(itemType, itemType, itemType));
        }
        return list;
    }

    /**
     * Acts only on an edit of the amount of row 15 while isContinue is true. Only the first entry
     * of the change set is examined.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject dataEntity = changeSet[0].getDataEntity();
        String itemtype = dataEntity.getString("itemtype");
        // 修改单元格15的时候，更新保存本次地区减免幅度，计算16行，17行数据
        if ("amount".equals(name) && "15".equals(itemtype) && isContinue) {
            Object newValue = changeSet[0].getNewValue();
            // The flag is true for a rejected value: null, blank, below 0 or above 1. So 1.5 is
            // rejected and 0.5 is accepted.
            boolean valueEnable = newValue == null || StringUtil.isBlank(String.valueOf(newValue)) || new BigDecimal(String.valueOf(newValue)).compareTo(BigDecimal.ZERO) <0 || new BigDecimal(String.valueOf(newValue)).compareTo(new BigDecimal("1")) > 0;
            if (valueEnable) {
                this.getView().showTipNotification(ResManager.loadKDString("民族自治地区减征幅度需在 0%-100% 区间。", "SejsSetzSummaryPlugin_1", "taxc-tccit", new Object[0]));
                isContinue = Boolean.FALSE;
                rollbackPropertyChange(e);
                return;
            }

            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            Long orgid = Long.parseLong((String)customParams.get("orgid"));
            Date skssqq = DateUtils.stringToDate((String)customParams.get("skssqq"));
            Date skssqz = DateUtils.stringToDate((String)customParams.get("skssqz"));
            String draftpurpose = (String)customParams.getOrDefault("draftpurpose","nssb");
            // The sjjt purpose skips the return status check. A missing purpose counts as nssb.
            Boolean sbbDeclareStatus = "sjjt".equals(draftpurpose) ? Boolean.TRUE : sbbDeclareStatusEnable(String.valueOf(orgid), (String)customParams.get("skssqq"), (String)customParams.get("skssqz"), "qysdsnb_dg");
            Boolean billStatus = draftStatusEnable(String.valueOf(orgid), (String)customParams.get("skssqq"), (String)customParams.get("skssqz"), draftpurpose, "qysdsnb_dg");
            if (!billStatus) {
                this.getView().showTipNotification(ResManager.loadKDString("当前底稿已经提交或审核，不允许修改数据。", "DeductTZDetailFormPlugin_11", "taxc-tccit", new Object[0]));
                isContinue = Boolean.FALSE;
                rollbackPropertyChange(e);
                return;
            }

            // Recalculation proceeds when the purpose is not nssb, or when the return status check
            // allows it.
            if (!"nssb".equals(draftpurpose) || sbbDeclareStatus) {
                QFilter itemtypeFilter = new QFilter("itemtype", "in", Arrays.asList("11", "15", "16", "17"));
                QFilter orgFilter = new QFilter("orgid", "=", orgid);
                QFilter dateFilter = new QFilter("skssqq", "=", skssqq).and(new QFilter("skssqz", "=", skssqz));

                // Loads rows 11, 15, 16 and 17 of this period's bill for update. The rows are then
                // matched by itemno.
                DynamicObject[] load = BusinessDataServiceHelper.load(DraftSummaryEnum.SEJS.getBill(),
                        "id,itemno,itemtype,amount,orgid,skssqq,skssqz"
                        , new QFilter[]{orgFilter, dateFilter, itemtypeFilter});

                DynamicObject amount11Object = Arrays.stream(load).filter(dy -> "11".equals(dy.get("itemno"))).findFirst().orElse(null);
                DynamicObject amount15Object = Arrays.stream(load).filter(dy -> "15".equals(dy.get("itemno"))).findFirst().orElse(null);
                if(amount15Object!=null){
                    // The new fraction is written into the stored row-15 record, so getJzfd
                    // returns it on later computations.
                    amount15Object.set("amount", new BigDecimal(newValue.toString()));
                }

                DynamicObject amount16Object = Arrays.stream(load).filter(dy -> "16".equals(dy.get("itemno"))).findFirst().orElse(null);
                DynamicObject amount17Object = Arrays.stream(load).filter(dy -> "17".equals(dy.get("itemno"))).findFirst().orElse(null);

                BigDecimal amount15 = newValue == null ? BigDecimal.ZERO : new BigDecimal(newValue.toString());
                ArrayList<QFilter> baseQfilters = getBaseQfilters(customParams);

                BigDecimal amount11 = BigDecimal.ZERO;
                if (amount11Object != null) {
                    amount11 = amount11Object.getBigDecimal("amount");
                }
                BigDecimal amount16 = calAmount16(String.valueOf(orgid), skssqz, "16", "amount", customParams, baseQfilters, amount11, amount15);
                // Row 17 gets a new filter list because calAmount16 may already have added an
                // itemtype 6 filter to the first one. Reusing that list would combine item 6 and
                // item 7 conditions.
                BigDecimal amount17 = calAmount17(String.valueOf(orgid), skssqz, "17", "amount", customParams, getBaseQfilters(customParams), amount11, amount16);

                amount16Object.set("amount", amount16);
                amount17Object.set("amount", amount17);

                // The three records are saved together. Row 11 is only read here.
                SaveServiceHelper.update(new DynamicObject[]{ amount15Object, amount16Object, amount17Object});

                // buildForm recreates the grid. The packageData listener added in registerListener
                // keeps rows 2 and 15 in their percent display.
                this.buildForm();
            } else {
                this.getView().showTipNotification(ResManager.loadKDString("对应的申报表已经提交或审核，不允许修改数据。", "DeductTZDetailFormPlugin_1", "taxc-tccit", new Object[0]));
                isContinue = Boolean.FALSE;
                rollbackPropertyChange(e);
            }
        }
    }

    /**
     * Enables the amount cell only on rows whose itemno is in the list and disables it elsewhere.
     * The counter keeps the grid row index in step with the entry order.
     */
    private void setLockRows(List<String> unLockRows) {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        int index = 0;
        for (DynamicObject dynamicObject : entryEntity) {
            this.getView().setEnable(unLockRows.contains(dynamicObject.getString("itemno")), index, new String[]{"amount"});
            ++index;
        }
    }

    /**
     * Writing the old value back fires propertyChanged again while isContinue is still false, so
     * that nested call does nothing. The flag is restored only afterwards.
     */
    private void rollbackPropertyChange(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        int rowIndex = changeSet[0].getRowIndex();
        Object oldValue = changeSet[0].getOldValue();
        this.getModel().setValue(name, oldValue, rowIndex);
        isContinue = Boolean.TRUE;
    }


}
