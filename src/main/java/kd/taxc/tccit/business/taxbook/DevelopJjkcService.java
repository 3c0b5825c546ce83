/*
 * Queries the R&D super-deduction data. It lists the method items of the JJKCBLJJSFF business
 * definition that are valid in a year, and checks whether an org already holds a bill that a new
 * one would clash with. Both methods work on the whole calendar year that DateUtils derives from
 * the given date.
 */
package kd.taxc.tccit.business.taxbook;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Look-ups of the R&D super-deduction (研发费用加计扣除) bills.
 */
public class DevelopJjkcService {

    /** Business definition whose entries are the "加计扣除比例及计算方法" items. */
    public static final String JJKC_METHOD_BIZDEF = "JJKCBLJJSFF";

    /**
     * Numbers of the deduction ratio and method items valid in the year of the given date.
     */
    public static List<String> queryjjkcMethod(Date year) {
        Date start = DateUtils.getFirstDateOfYear(year);
        Date end = DateUtils.getLastDateOfYear(year);
        QFilter filter = new QFilter("bizdef.number", "=", JJKC_METHOD_BIZDEF);
        // An item counts when its validity overlaps the year. Example for 2023: validfrom
        // 2022-07-01 with expired null is kept, and an item that expired in 2022 is dropped.
        filter.and(new QFilter("validfrom", "<=", end));
        filter.and(new QFilter("expired", ">=", start).or(new QFilter("expired", "is null", null)));
        // Each matching item's number is returned in query order, with duplicates kept.
        return QueryServiceHelper.query("tpo_tccit_bizdef_entry", "number", new QFilter[]{filter}).stream()
                .map(r -> r.getString("number")).collect(Collectors.toList());
    }

    /**
     * Whether the org already has a bill of the year and declaration type that conflicts with the
     * deduction type: types 1 and 2 exclude each other, type 3 stands alone.
     */
    public static boolean isExists(String orgNumber, Date year, String declaretype, String deductiontype) {
        QFilter filter = new QFilter("org.number", "=", orgNumber);
        // Bills store the year as its first day, so matching is by equality on 1 January.
        filter.and(new QFilter("year", "=", DateUtils.getFirstDateOfYear(year)));
        filter.and(new QFilter("declaretype", "=", declaretype));
        // Types 1 and 2 both search for either value, so an existing type 1 bill blocks a new type
        // 2. Any other value adds no type condition, so any bill of that org, year and declaration
        // type counts.
        if ("1".equals(deductiontype) || "2".equals(deductiontype)) {
            filter.and(new QFilter("deductiontype", "in", Arrays.asList("1", "2")));
        } else if ("3".equals(deductiontype)) {
            filter.and(new QFilter("deductiontype", "=", "3"));
        }
        return QueryServiceHelper.exists("tccit_develop_jjkc", new QFilter[]{filter});
    }
}
