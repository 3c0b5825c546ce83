// Stand-in for the tax base module's DateUtils: date text and calendar helpers. Dates are whole
// days (midnight) unless a method says otherwise; months are 1-based.
package kd.taxc.bdtaxr.common.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DateUtils {
    public static String format(Date date) {
        return format(date, "yyyy-MM-dd");
    }

    public static String format(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** "yyyy-MM-dd HH:mm:ss". */
    public static String formatHMS(Date date) {
        return format(date, "yyyy-MM-dd HH:mm:ss");
    }

    /** "yyyy-MM". */
    public static String formatMonth(Date date) {
        return format(date, "yyyy-MM");
    }

    /** Parses "yyyy-MM-dd", also with a time part ("yyyy-MM-dd HH:mm:ss[.S]"); blank is null. */
    public static Date stringToDate(String text) {
        if (text == null || text.trim().isEmpty() || "null".equals(text)) {
            return null;
        }
        String t = text.trim();
        String pattern = t.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(t.length() > 19 ? t.substring(0, 19) : t);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern).parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + text, e);
        }
    }

    public static Date stringToDate2(String text) {
        return stringToDate(text);
    }

    public static Date stringToDate2(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    private static Calendar cal(Date d) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return c;
    }

    private static Date day(int year, int month0, int day) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month0, day);
        return c.getTime();
    }

    public static Date trunc(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = cal(d);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    public static Date addDay(Date d, int days) {
        Calendar c = cal(d);
        c.add(Calendar.DAY_OF_MONTH, days);
        return c.getTime();
    }

    public static Date addMonth(Date d, int months) {
        Calendar c = cal(d);
        c.add(Calendar.MONTH, months);
        return c.getTime();
    }

    public static Date addYear(Date d, int years) {
        Calendar c = cal(d);
        c.add(Calendar.YEAR, years);
        return c.getTime();
    }

    /** Adds months, then moves to the last day of that month. */
    public static Date addMonthForLastDate(Date d, int months) {
        return getLastDateOfMonth(addMonth(d, months));
    }

    /** The last moment (23:59:59) of the day: an inclusive upper bound. */
    public static Date getDayLast(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = cal(trunc(d));
        c.set(Calendar.HOUR_OF_DAY, 23);
        c.set(Calendar.MINUTE, 59);
        c.set(Calendar.SECOND, 59);
        return c.getTime();
    }

    public static int getYearOfDate(Date d) {
        return cal(d).get(Calendar.YEAR);
    }

    /** 1..12. */
    public static int getMonthOfDate(Date d) {
        return cal(d).get(Calendar.MONTH) + 1;
    }

    public static Date getFirstDateOfMonth(Date d) {
        Calendar c = cal(d);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1);
    }

    public static Date getLastDateOfMonth(Date d) {
        Calendar c = cal(getFirstDateOfMonth(d));
        c.add(Calendar.MONTH, 1);
        c.add(Calendar.DAY_OF_MONTH, -1);
        return c.getTime();
    }

    public static Date getLastDateOfMonth1(Date d) {
        return getLastDateOfMonth(d);
    }

    public static Date getLastDateOfMonth2(Date d) {
        return getLastDateOfMonth(d);
    }

    public static String getLastDateOfMonthStr(Date d, String pattern) {
        return format(getLastDateOfMonth(d), pattern);
    }

    public static Date getFirstDateOfSeason(Date d) {
        Calendar c = cal(d);
        return day(c.get(Calendar.YEAR), c.get(Calendar.MONTH) / 3 * 3, 1);
    }

    public static Date getLastDateOfSeason(Date d) {
        return getLastDateOfMonth(addMonth(getFirstDateOfSeason(d), 2));
    }

    public static Date getFirstDateOfYear(Date date) {
        return day(getYearOfDate(date), Calendar.JANUARY, 1);
    }

    public static Date getLastDateOfYear(Date date) {
        return day(getYearOfDate(date), Calendar.DECEMBER, 31);
    }

    public static Date getLastDateOfYear1(Date date) {
        return getLastDateOfYear(date);
    }

    /** Calendar months covered by [start, end], both ends counted: 1 Apr - 30 Jun gives 3. */
    public static int getMonthDiff(Date start, Date end) {
        return monthOfD1MinusD2(end, start) + 1;
    }

    /** (year, month) of d1 minus (year, month) of d2, in months. */
    public static int monthOfD1MinusD2(Date d1, Date d2) {
        Calendar a = cal(d1);
        Calendar b = cal(d2);
        return (a.get(Calendar.YEAR) - b.get(Calendar.YEAR)) * 12 + a.get(Calendar.MONTH) - b.get(Calendar.MONTH);
    }

    /** "month", "season" or "year" by the number of months the period covers. */
    public static String getTaxLimit(Date start, Date end) {
        int months = getMonthDiff(start, end);
        return months <= 1 ? "month" : months <= 3 ? "season" : "year";
    }

    /** The period as a person reads it: "2024年1月", "2024年第2季度" or "2024年度". */
    public static String getTaxLimitTips(Date start, Date end) {
        String limit = getTaxLimit(start, end);
        int year = getYearOfDate(start);
        if ("month".equals(limit)) {
            return year + "年" + getMonthOfDate(start) + "月";
        }
        return "season".equals(limit) ? year + "年第" + ((getMonthOfDate(start) - 1) / 3 + 1) + "季度" : year + "年度";
    }

    /** The period of the same length that ends the day before start: [its start, its end]. */
    public static List<Date> getPreDate(Date start, Date end) {
        int months = getMonthDiff(start, end);
        List<Date> dates = new ArrayList<>(2);
        dates.add(getFirstDateOfMonth(addMonth(start, -months)));
        dates.add(trunc(addDay(getFirstDateOfMonth(start), -1)));
        return dates;
    }

    /** start <= d <= end (whole days). */
    public static boolean isEffectiveDate(Date d, Date start, Date end) {
        Date t = trunc(d);
        return !t.before(trunc(start)) && !t.after(trunc(end));
    }
}
