/*
 * Static helpers for working-paper drafts and period summaries. They load the annual draft bill
 * and delete an org's summary rows for a period. They also build the org and period filters from
 * custom params, and form and sum cell keys of the form "row&column". getKey and getSum work
 * together: getSum uses getKey for each row, so the keys in the cell map must follow the same
 * format.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Draft bills of the enterprise income tax working papers.
 */
public class DraftService {
    /** The org's annual working-paper draft (tccit_year_dg_bill) for exactly the period, loaded; null when none. */
    public static DynamicObject getYearDgBill(Long orgId, Date startDate, Date endDate) {
        // Matching is on exact start and end dates, so a bill covering a different span is not
        // found.
        return BusinessDataServiceHelper.loadSingle("tccit_year_dg_bill", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("startdate", "=", startDate), new QFilter("enddate", "=", endDate)});
    }

    /** Deletes the summary rows of the org for exactly the period. */
    public static void clearCurrentPeriod(String entity, Long orgid, Date skssqq, Date skssqz) {
        // Deletion uses the "orgid" field and exact dates, so rows of overlapping but different
        // periods are kept.
        DeleteServiceHelper.delete(entity, new QFilter[]{new QFilter("orgid", "=", orgid),
                new QFilter("skssqq", "=", skssqq), new QFilter("skssqz", "=", skssqz)});
    }

    /** Filters of a summary on the custom params' org ("orgid") and exact period ("skssqq"/"skssqz"). */
    public static ArrayList<QFilter> getQfilters(Map<String, Object> params) {
        ArrayList<QFilter> filters = new ArrayList<>();
        // String.valueOf accepts an org id given as either a Long or text; a missing org id
        // becomes "null" and parseLong throws.
        filters.add(new QFilter("orgid", "=", Long.parseLong(String.valueOf(params.get("orgid")))));
        // The dates must be given as text; a Date value in params causes a ClassCastException
        // here.
        filters.add(new QFilter("skssqq", "=", DateUtils.stringToDate((String) params.get("skssqq"))));
        filters.add(new QFilter("skssqz", "=", DateUtils.stringToDate((String) params.get("skssqz"))));
        return filters;
    }

    /** The cell key of a row and column, e.g. "1a&amount". */
    public static String getKey(String row, String column) {
        // No escaping is done, so a row or column containing "&" can produce the same key as
        // another pair.
        return row + "&" + column;
    }

    /** The sum of the rows' cells of the column; a missing cell counts as zero. */
    public static BigDecimal getSum(List<String> rows, String column, Map<String, BigDecimal> cells) {
        BigDecimal sum = BigDecimal.ZERO;
        for (String row : rows) {
            BigDecimal v = cells.get(getKey(row, column));
            // Missing cells are skipped; for example, rows ["1","2"] with only "1&amount"=10 give
            // 10. An empty row list gives 0.
            sum = v == null ? sum : sum.add(v);
        }
        return sum;
    }
}
