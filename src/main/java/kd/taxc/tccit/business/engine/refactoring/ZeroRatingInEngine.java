/*
 * Reads every ledger row of the org list with an income date up to the end of the period. It keeps
 * only rows of the end date's year whose business number has a bill with billstatus 1, and writes
 * one summary row for each kept row. A row's balance subtracts the payments of all ledger rows
 * with the same business number up to that year, so earlier years' rows are queried even though
 * they get no summary row of their own.
 */
package kd.taxc.tccit.business.engine.refactoring;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.draft.engine.annotation.Order;
import kd.taxc.bdtaxr.common.draft.engine.context.DraftEngineContext;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.pojo.DraftTypeObjectVo;

/**
 * 不征税收入底稿：取 orglist 各组织不征税收入台账（tccit_zero_rating_middle，业务单据已生效）中本年度的记录，
 * 每条一行。本年取得（取得日期在年初至所属期止）的符合条件财政性资金计入不征税收入，减去本年转入应税收入的金额。
 */
@Order(0)
public class ZeroRatingInEngine extends AbstractSeasonalDraftEngine {

    private static final String MIDDLE = "tccit_zero_rating_middle";

    public ZeroRatingInEngine(DraftEngineContext context) {
        super(context, null, DraftTypeObjectVo::getZeroratingin);
    }

    @Override
    public String getAccountEntityType(EngineModel model) {
        return null;
    }

    @Override
    public void doSetDraftData(EngineModel model, List summaryList, List summaryAccountingList) {
        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        Date yearStart = DateUtils.getFirstDateOfYear(endDate);
        int year = DateUtils.getYearOfDate(endDate);
        // There is no lower date bound, because the cumulative payment of each business number
        // needs the earlier rows too.
        DynamicObjectCollection middles = QueryServiceHelper.query(MIDDLE,
                "orgid,bizno,incomedate,type,fiscalamount,zeroratingamount,year,incomeamount,payamount,includedtaxamount",
                new QFilter[]{new QFilter("orgid", "in", getOrgList(model)), new QFilter("incomedate", "<=", DateUtils.getDayLast(endDate))}, "incomedate");
        Set<String> bizNos = middles.stream().map(m -> m.getString("bizno")).collect(Collectors.toSet());
        // Business numbers whose bill has billstatus 1; ledger rows with any other number are
        // skipped.
        Set<String> enabled = QueryServiceHelper.query("tccit_zero_rating_inout", "billno",
                new QFilter[]{new QFilter("billno", "in", new java.util.ArrayList<>(bizNos)), new QFilter("billstatus", "=", "1")})
                .stream().map(b -> b.getString("billno")).collect(Collectors.toSet());
        // Serial numbers count only the written rows, in the income-date order of the query.
        int serialno = 1;
        for (DynamicObject middle : middles) {
            // The year test uses the ledger's own year field, not the year of the income date.
            if (middle.getInt("year") != year || !enabled.contains(middle.getString("bizno"))) {
                continue;
            }
            // zeroRating is used twice: for the balance and for the amount counted as non-taxable
            // income.
            BigDecimal zeroRating = middle.getBigDecimal("zeroratingamount");
            // Sums the payments of every row with this business number and a year up to this one;
            // for example zero-rating 500 with payments of 100 and 150 leaves a balance of 250.
            BigDecimal paid = middles.stream().filter(m -> middle.getString("bizno").equals(m.getString("bizno")) && m.getInt("year") <= year)
                    .map(m -> m.getBigDecimal("payamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
            // thisYear holds when the income date is on or after the first day of the end date's
            // year.
            boolean thisYear = !middle.getDate("incomedate").before(yearStart);
            DynamicObject summary = BusinessDataServiceHelper.newDynamicObject(getSummaryEntityType(model));
            summary.set("serialno", serialno++);
            // Every row takes the model's org, even when the ledger row belongs to another org in
            // the list.
            summary.set("org", Long.parseLong(model.getOrgId()));
            summary.set("skssqq", startDate);
            summary.set("skssqz", endDate);
            summary.set("incomedate", middle.getDate("incomedate"));
            summary.set("type", middle.getString("type"));
            summary.set("fiscalamount", middle.getBigDecimal("fiscalamount"));
            summary.set("zeroratingamount", zeroRating);
            summary.set("incomeregammount", middle.getBigDecimal("incomeamount"));
            summary.set("payregammount", middle.getBigDecimal("payamount"));
            summary.set("balanceregamount", zeroRating.subtract(paid));
            // The zero-rating amount counts only for income received this year, but the amount
            // already included in taxable income is always subtracted; last year's 500 with 50
            // included gives −50.
            summary.set("zeroratinginamount", (thisYear ? zeroRating : BigDecimal.ZERO).subtract(middle.getBigDecimal("includedtaxamount")));
            summaryList.add(summary);
        }
    }
}
