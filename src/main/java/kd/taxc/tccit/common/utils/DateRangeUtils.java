/*
 * Works out tax-period bounds with java.time and turns them into Date values at the start of day
 * in the system zone. The private helper range gives the first and last day of the month, quarter
 * or year that holds a date. getDateRange and initStartAndEndDate build on it, stepping one day
 * back from a period start to reach the period before. The quarter helpers turn "quarterN" texts
 * into indices, which feed the prepayment filter and the row lists of the start-and-end-of-quarter
 * table.
 */
package kd.taxc.tccit.common.utils;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.taxc.tccit.business.pojo.DateRangeVo;

/**
 * Tax periods: the month, quarter ("season") or year that holds a date, and the quarters of a
 * year's prepayment returns.
 */
public class DateRangeUtils {

    private static final String SEASON = "season";
    private static final String YEAR = "year";

    /**
     * The period of the given limit ("month", "season", "year") that holds the date, under the
     * keys "startdate" and "enddate". Any other limit is taken as a month.
     */
    public static Map<String, Date> getDateRange(String taxLimit, Date date) {
        // The time of day is dropped, so any moment in May gives 1 May to 31 May for a month
        // limit. Both values are midnight, so the end date is the start of the last day.
        LocalDate[] range = range(taxLimit, LocalDateUtils.date2LocalDateTime(date).toLocalDate());
        Map<String, Date> result = new HashMap<>(2);
        result.put("startdate", LocalDateUtils.localDate2Date(range[0]));
        result.put("enddate", LocalDateUtils.localDate2Date(range[1]));
        return result;
    }

    /**
     * The whole period of the cycle before the one that holds the execute time, and the period
     * before that one.
     */
    public static DateRangeVo initStartAndEndDate(String cycle, Date executeTime) {
        // The execute time's own period is only a starting point. With cycle "season" and a May
        // execute time, the current quarter is April to June, the period is January to March, and
        // the last period is October to December of the year before.
        LocalDate current = range(cycle, LocalDateUtils.date2LocalDateTime(executeTime).toLocalDate())[0];
        LocalDate[] period = range(cycle, current.minusDays(1));
        LocalDate[] last = range(cycle, period[0].minusDays(1));
        DateRangeVo vo = new DateRangeVo();
        vo.setStartDate(LocalDateUtils.localDate2Date(period[0]));
        vo.setEndDate(LocalDateUtils.localDate2Date(period[1]));
        vo.setLastStartDate(LocalDateUtils.localDate2Date(last[0]));
        vo.setLastEndDate(LocalDateUtils.localDate2Date(last[1]));
        return vo;
    }

    /**
     * "quarter1" to "quarter4": the quarter that the period ends in ("yyyy-MM-dd" texts).
     */
    public static String getQuarter(String skssqq, String skssqz) {
        // Only the end text is read, and only its first ten characters, so a time suffix is
        // ignored. Month 7 gives (7-1)/3+1 = 3, that is "quarter3".
        int month = LocalDate.parse(skssqz.substring(0, 10)).getMonthValue();
        return "quarter" + ((month - 1) / 3 + 1);
    }

    /**
     * The prepayment return filed for the quarter before the given one (for the first quarter, the
     * last quarter of the year before): its period ends on the last day of that quarter.
     */
    public static QFilter getDateQFilter(String quarter, String year) {
        int previous = quarterIndex(quarter) - 1;
        // With p the index of the previous quarter, 1 January plus 3p months less a day lands on
        // the last day of quarter p. "quarter3" gives 30 June. "quarter1" gives p = 0 and so 31
        // December of the year before.
        LocalDate end = LocalDate.of(Integer.parseInt(year), 1, 1).plusMonths(previous * 3L).minusDays(1);
        end = end.withDayOfMonth(end.lengthOfMonth());
        // Compares skssqz for equality with that midnight Date, so only returns whose stored end
        // carries no time part match.
        return new QFilter("skssqz", QCP.equals, LocalDateUtils.localDate2Date(end));
    }

    /**
     * The rows of the return's start-and-end-of-quarter table ("1","2" for the first quarter,
     * "3","4" for the second, ...) of every quarter before the given one.
     */
    public static List<String> getEwblxh(String quarter) {
        return getEwblxh(quarter, "quarter1");
    }

    /**
     * As {@link #getEwblxh(String)}, counting from the quarter of registration.
     */
    public static List<String> getEwblxh(String quarter, String regQuarter) {
        List<String> rows = new ArrayList<>(8);
        // Each quarter q owns rows 2q-1 and 2q. The loop runs from the registration quarter's
        // first row to the second row of the quarter before. "quarter3" counted from "quarter1"
        // gives 1,2,3,4. "quarter2" counted from "quarter2" gives an empty list.
        for (int i = 2 * quarterIndex(regQuarter) - 1; i <= 2 * (quarterIndex(quarter) - 1); i++) {
            rows.add(String.valueOf(i));
        }
        return rows;
    }

    private static int quarterIndex(String quarter) {
        // Reads the digits after "quarter". Any other text throws NumberFormatException.
        return Integer.parseInt(quarter.substring("quarter".length()));
    }

    private static LocalDate[] range(String limit, LocalDate date) {
        LocalDate start;
        int months;
        if (YEAR.equals(limit)) {
            start = date.withDayOfYear(1);
            months = 12;
        } else if (SEASON.equals(limit)) {
            // (month-1)/3*3+1 is the first month of the quarter. August gives (8-1)/3*3+1 = 7.
            start = LocalDate.of(date.getYear(), (date.getMonthValue() - 1) / 3 * 3 + 1, 1);
            months = 3;
        } else {
            start = date.withDayOfMonth(1);
            months = 1;
        }
        // The last day is the start plus the period's months less one day, so month lengths and
        // leap years come from LocalDate.
        return new LocalDate[]{start, start.plusMonths(months).minusDays(1)};
    }
}
