/*
 * Works out the special-equipment investment tax credit for a year. The base sheet engine builds
 * the kind rows and the total row, and calc first runs the base calculation. It then reads the
 * total investment and rewrites this period's per-year credit rows in one transaction. years()
 * takes the tax before credit from two other sheets and spends it on six credits: the five carried
 * years, oldest first, then the current year's. carried() reads each earlier year's remainder from
 * the rows a previous period saved, so periods must be calculated in date order.
 */
package kd.taxc.tccit.formplugin.account;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * A109020 税额抵免 (A107050). Summary: the year's investment in special equipment per kind (items
 * 901-906, ewblxh = the kind) and its total (hj). Per year (tccit_yh_taxcredit_data, read by
 * A100000-3 row 5 and A109000 row 1): this year's tax before credit (25% of taxable income less the
 * reductions of A109011, rows 4 − 5 + 6), its credit (10% of the investment), the credits carried
 * from the five previous years (their kjzje of the latest earlier period), used oldest first up to
 * the tax (bnsjdmdgndse), what carries on (kjzje; the fifth year's lapses) and the tax after credit
 * (ynamount).
 */
public class YhTaxCreditFormPlugin extends YearSheetEngine {

    /**
     * Per-year credit table; each calculation keeps six rows per org and period, numbered 1
     * (oldest carried year) to 6 (current year).
     */
    private static final String DATA = "tccit_yh_taxcredit_data";

    public YhTaxCreditFormPlugin() {
        super("tccit_yh_taxcredit_sum", "tccit_yh_taxcredit_det", "taxamount");
        String[] kinds = {"901", "902", "903", "904", "905", "906"};
        for (String kind : kinds) {
            row(kind);
        }
        // The total row adds the six kind rows, so the investment read by calc is the sum over
        // every kind.
        row("hj", plus(kinds));
        after(DkynssdeTZFormPlugin.class, DeductPreferentialSummaryPlugin.class);
    }

    @Override
    protected DynamicObjectCollection build(Map<String, Object> params) {
        DynamicObjectCollection rows = super.build(params);
        // Copies each row's item type into ewblxh, so every summary row carries its kind code,
        // such as 901, or hj.
        rows.forEach(r -> r.set("ewblxh", r.getString("itemtype")));
        return rows;
    }

    @Override
    protected void calc(Map<String, Object> params) {
        super.calc(params);
        // The total row's taxamount is the credit base; the current year's credit is 10% of it.
        BigDecimal investment = sumOf(params, summary, "taxamount", "hj");
        // Delete and save share one transaction, so a failed save leaves the earlier rows of this
        // period in place.
        try (TXHandle tx = TX.required()) {
            try {
                // Removing the period's rows first makes a rerun replace them rather than add a
                // second set; years() runs after this delete.
                DeleteServiceHelper.delete(DATA, periodFilters(orgid(params), start(params), end(params)));
                SaveServiceHelper.save(years(params, investment).toArray(new DynamicObject[0]));
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private List<DynamicObject> years(Map<String, Object> params, BigDecimal investment) {
        // A negative taxable income counts as zero, so the tax before reductions is never below
        // zero.
        BigDecimal tax = sumOf(params, "tccit_dg_a100000_7_sum", "zzqcurrent", "0").max(BigDecimal.ZERO)
                .multiply(new BigDecimal("0.25")).setScale(2, RoundingMode.HALF_UP);
        // Reductions are rows 4 and 6 less row 5, clamped between zero and the tax, so before lies
        // between zero and tax.
        BigDecimal reduced = sumOf(params, "tccit_setz_jmyhhz_summary", "amountorratio", "4", "6")
                .subtract(sumOf(params, "tccit_setz_jmyhhz_summary", "amountorratio", "5")).max(BigDecimal.ZERO).min(tax);
        BigDecimal before = tax.subtract(reduced);
        BigDecimal left = before;
        int year = DateUtils.getYearOfDate(start(params));
        List<DynamicObject> rows = new ArrayList<>(6);
        // Oldest year first: with before 200,000.00 and credits 30,000, 0, 0, 0, 0 and 50,000, the
        // rows use 30,000 and 50,000, and 120,000.00 is left as ynamount.
        for (int k = 5; k >= 0; k--) {
            BigDecimal credit = k == 0 ? investment.multiply(new BigDecimal("0.1")).setScale(2, RoundingMode.HALF_UP)
                    : carried(params, String.valueOf(year - k));
            // The lower bound keeps a negative carried credit from adding to the tax left; used
            // never exceeds left, so left stays at zero or above.
            BigDecimal used = credit.min(left).max(BigDecimal.ZERO);
            left = left.subtract(used);
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject(DATA);
            row.set("itemno", 6 - k);
            row.set("nd", String.valueOf(year - k));
            row.set("orgid", orgid(params));
            row.set("skssqq", start(params));
            row.set("skssqz", end(params));
            row.set("bnsjdmdgndse", used);
            // The fifth earlier year's unused credit lapses, so it stores zero; any other year
            // carries credit less used.
            row.set("kjzje", k == 5 ? BigDecimal.ZERO : credit.subtract(used));
            // Only the current-year row stores the tax before credit, the investment, its credit
            // and the tax after all credits.
            if (k == 0) {
                row.set("bndmqynse", before);
                row.set("tze", investment);
                row.set("kdmse", credit);
                row.set("ynamount", left);
            }
            rows.add(row);
        }
        return rows;
    }

    /** The credit of year nd still to carry, as the latest earlier period left it. */
    private static BigDecimal carried(Map<String, Object> params, String nd) {
        // The strict less-than excludes this period, and the descending end date makes the first
        // row the latest earlier period.
        DynamicObjectCollection earlier = QueryServiceHelper.query(DATA, "kjzje", new QFilter[]{
                new QFilter("orgid", QCP.equals, orgid(params)), new QFilter("nd", QCP.equals, nd),
                new QFilter("skssqz", QCP.less_than, start(params))}, "skssqz desc");
        // A year with no earlier row, or a null remainder, has nothing to carry.
        return earlier.isEmpty() || earlier.get(0).getBigDecimal("kjzje") == null ? BigDecimal.ZERO : earlier.get(0).getBigDecimal("kjzje");
    }

    @Override
    public void deleteData(EngineModel model) {
        // The base removes the sheet data, then the per-year credit rows of the same org and
        // period are removed too.
        super.deleteData(model);
        Date skssqq = DateUtils.stringToDate(model.getStartDate());
        Date skssqz = DateUtils.stringToDate(model.getEndDate());
        DeleteServiceHelper.delete(DATA, periodFilters(Long.parseLong(model.getOrgId()), skssqq, skssqz));
    }
}
