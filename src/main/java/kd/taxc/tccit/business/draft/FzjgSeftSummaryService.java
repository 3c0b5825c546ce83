/*
 * Builds the branch allocation rows for a headquarters' summary working paper. calcSummaryResult
 * finds the prepayment return covering the last sub-period through getYjLastSbbid and reads that
 * return's branch lines. It multiplies each branch's ratio fpbl by a base amount from
 * tccit_seft_hznsqy_summary: item 3 when the share bill marks participation, otherwise item 3c.
 * The last row takes the base minus the earlier shares, so the rows add up to the base. A row
 * whose name contains the independent-department marker also has its share written into summary
 * item 3d by updateZjgRow3d, which recomputes item 5 and saves straight away, so computing the
 * rows changes stored data.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * @Description: 分支机构计算
 */
public class FzjgSeftSummaryService {

    private static final String ITEMNO = "itemno";
    private static final String AMOUNT = "amount";
    public static final String ORGID = "orgid";
    public static final String SKSSQQ = "skssqq";
    public static final String SKSSQZ = "skssqz";
    /**
     * Branch lines of a prepayment return, linked to it by sbbid.
     */
    private final static String TCCIT_QYSDS_FZJGXX = "tccit_qysds_fzjgxx_dyn";
    private final static String TCCIT_SEFT_HZNSQY_SUMMARY = "tccit_seft_hznsqy_summary";
    private final static String FZJP_ENTRYENTITY = "tccit_seft_fzjg_entry";



    /**
     * customParams must hold orgid, skssqq and skssqz as strings. The returned rows are new,
     * unsaved entry objects. The collection is empty when no return is found.
     */
    public static DynamicObjectCollection calcSummaryResult(Map<String, Object> customParams) {
        DynamicObjectCollection collection = new DynamicObjectCollection();
        Long orgid = Long.parseLong((String) customParams.get(ORGID));
        Date skssqq = DateUtils.stringToDate((String) customParams.get(SKSSQQ));
        Date skssqz = DateUtils.stringToDate((String) customParams.get(SKSSQZ));
        Object yjLastSbbid = getYjLastSbbid((String) customParams.get(ORGID), (String) customParams.get(SKSSQQ), (String) customParams.get(SKSSQZ));
        if (yjLastSbbid != null) {
            // Drops lines whose branch name is "0" or a single space and keeps only lines of the
            // found return.
            QFilter qFilter = new QFilter("fzjgmc", "!=", "0").and("fzjgmc", "!=", " ").and("sbbid", "=", String.valueOf(yjLastSbbid));
            DynamicObjectCollection fzobjs = QueryServiceHelper.query(TCCIT_QYSDS_FZJGXX, "id,ewblxh,ewblname,sbbid,fzjgnsrsbh,fzjgmc,fzjgsrze,fzjggzze,fzjgzcze,fpbl,fpse,rownumber,xsmzdfjmfd,xsmzdfyhje,fzjgxsqyxyhqk", qFilter.toArray());
            // 获取是否参股
            QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", orgid, skssqq, skssqz,  "2");
            DynamicObject rate = QueryServiceHelper.queryOne("tccit_branch_share_bill", "sharerate,participation", new QFilter[]{filter});
            // 获取分支机构独立二级经营部门本属期应纳税所得额合计
            BigDecimal fzjgdydYnsdse = getFzjgdydYnsdse(orgid, skssqq, skssqz);
            // 获取分支机构参股独立二级经营部门本属期应纳税所得额合计
            BigDecimal ynssdse = getFzjgdydYnsdse(orgid, skssqq, skssqz, new BigDecimal("1"));

            // Index from 0; it also tells which row is the last.
            int index = 0;
            // 如果是总机构独立生产经营部门 就把算出结果赋值到 3d上
            String fzjgmc = ResManager.loadKDString("（独立生产经营部门）", "FzjgSeftSummaryPlugin_0", "taxc-tccit");
            int size = fzobjs.size();
            BigDecimal ftseSum = BigDecimal.ZERO;
            for (DynamicObject item : fzobjs) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(FZJP_ENTRYENTITY);
                dynamicObject.set("fzjgmc", item.get("fzjgmc"));
                dynamicObject.set("tyshxydm", item.get("fzjgnsrsbh"));
                dynamicObject.set("yysr", item.get("fzjgsrze"));
                dynamicObject.set("zgxc", item.get("fzjggzze"));
                dynamicObject.set("zcze", item.get("fzjgzcze"));
                dynamicObject.set("fpbl", item.get("fpbl"));
                BigDecimal multiply;
                // A missing fpbl counts as zero. The share is rounded half-up to 2 decimals: base
                // 1000.00 with fpbl 0.12345 gives 123.45.
                if (Objects.nonNull(rate) && rate.getBoolean("participation")) {
                    multiply = ynssdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
                } else {
                    multiply = fzjgdydYnsdse.multiply(item.get("fpbl") == null ? BigDecimal.ZERO : item.getBigDecimal("fpbl")).setScale(2, BigDecimal.ROUND_HALF_UP);
                }
                dynamicObject.set("fpsdse", multiply);
                // The rounded share goes to 3d here, before any last-row adjustment. If the marker
                // row is last, 3d gets the product, not the remainder.
                if (item.getString("fzjgmc") != null && item.getString("fzjgmc").contains(fzjgmc)) {
                    updateZjgRow3d(dynamicObject.getBigDecimal("fpsdse"), customParams);
                }
                // Item numbers run "1", "2", … in the order the lines come back from the query.
                dynamicObject.set("itemno", index + 1 + "");
                // The last row gets the base amount minus the earlier shares, so rounding
                // differences end up there. Example: 3c 100.00 with fpbl 0.3333, 0.3333 and 0.3334
                // gives 33.33, 33.33 and 100.00 - 66.66 = 33.34.
                if (size - 1 == index) {
                    dynamicObject.set("fpsdse", (Objects.nonNull(rate) && rate.getBoolean("participation") ? ynssdse : fzjgdydYnsdse).subtract(ftseSum));
                } else {
                    // Only the rounded shares of rows before the last are summed.
                    ftseSum = multiply.add(ftseSum);
                }
                index += 1;
                collection.add(dynamicObject);
            }
        }
        return collection;
    }

    /**
     * Returns the id of the prepayment return for the organisation, or null if none exists.
     */
    private static Object getYjLastSbbid(String orgid, String skssqq, String skssqz) {
        String taxLimit = TaxBaseDataUtils.getTaxLimit("qysds", Long.valueOf(orgid));
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        // For quarterly filers the search start moves to the first day of the quarter holding the
        // end date, and for monthly filers to the first day of its month. A full-year range ending
        // in December therefore looks from October for quarterly filers. Other filers keep the
        // original start.
        if (StringUtil.equals(taxLimit, "ajsb")) {
            start = DateUtils.getFirstDateOfSeason(end);
        } else if (StringUtil.equals(taxLimit, "aysb")) {
            start = DateUtils.getFirstDateOfMonth(end);
        }
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(orgid, "qysdsjb", DateUtils.format(start), skssqz, null);
        return dynamicObject == null ? null : (dynamicObject.get("id"));
    }

    /**
     * Matches the summary period exactly on both start and end, not by overlap.
     */
    private static BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter qFilter = new QFilter("itemtype", "=", "3c");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY, "itemtype,id,amount", new QFilter[]{orgFilter, dateFilter, qFilter});
        return Objects.isNull(hznsqy_summary)? BigDecimal.ZERO: hznsqy_summary.getBigDecimal(AMOUNT);
    }

    /**
     * 总机构独立生产经营部门分配数据重算
     * @param fpsdse
     * @param customParams
     */
    private static void updateZjgRow3d(BigDecimal fpsdse, Map<String, Object> customParams) {
        ArrayList<QFilter> qfilters = DraftService.getQfilters(customParams);
        // Ids are queried first, then the full objects are loaded so they can be changed and
        // saved.
        Object[] ids = QueryServiceHelper.query(TCCIT_SEFT_HZNSQY_SUMMARY, "id", qfilters.toArray(new QFilter[qfilters.size()])).stream().map(s -> s.getLong("id")).toArray();
        DynamicObject[] zjgSummarys = BusinessDataServiceHelper.load(ids,MetadataServiceHelper.getDataEntityType(TCCIT_SEFT_HZNSQY_SUMMARY));
        if (zjgSummarys != null && zjgSummarys.length > 0) {
            // Summary rows keyed by item type; if a type repeats, the later row wins.
            Map<String, DynamicObject> collect = Arrays.stream(zjgSummarys).collect(Collectors.toMap(a -> a.getString("itemtype"), b -> b, (m, n) -> n));
            DynamicObject object = collect.get("3d");
            if (object != null) {
                object.set("amount", fpsdse);
            }
            // 3d行赋值后 需要重算5行 5=3a+3d+3b+4
            BigDecimal amount3a = collect.get("3a") == null ? BigDecimal.ZERO : collect.get("3a").getBigDecimal("amount");
            BigDecimal amount3b = collect.get("3b") == null ? BigDecimal.ZERO : collect.get("3b").getBigDecimal("amount");
            BigDecimal amount3d = collect.get("3d") == null ? BigDecimal.ZERO : collect.get("3d").getBigDecimal("amount");
            BigDecimal amount4 = collect.get("4") == null ? BigDecimal.ZERO : collect.get("4").getBigDecimal("amount");
            if (collect.get("5") != null) {
                collect.get("5").set("amount", amount3a.add(amount3d).add(amount3b).add(amount4));
            }
            // Saves every loaded summary row, including the ones that were not changed.
            SaveServiceHelper.save(zjgSummarys);
        }
    }

    /**
     * Reads item 3 rather than 3c and scales it by rate, rounded half-up to 2 decimals. For
     * example 1234.567 × 1 gives 1234.57.
     */
    private static BigDecimal getFzjgdydYnsdse(Long orgid, Date skssqq, Date skssqz, BigDecimal rate) {
        BigDecimal amount = BigDecimal.ZERO;
        QFilter orgFilter = new QFilter(ORGID, "=", orgid);
        QFilter dateFilter = new QFilter(SKSSQQ, "=", skssqq).and(new QFilter(SKSSQZ, "=", skssqz));
        QFilter qFilter = new QFilter("itemtype", "=", "3");
        DynamicObject hznsqy_summary = QueryServiceHelper.queryOne(TCCIT_SEFT_HZNSQY_SUMMARY,
                "itemtype,id,amount",
                new QFilter[]{orgFilter,
                        dateFilter,
                        qFilter});
        if (hznsqy_summary != null) {
            amount = hznsqy_summary.getBigDecimal("amount").multiply(rate).setScale(2, BigDecimal.ROUND_HALF_UP);
        }

        return amount;
    }


}
