// Stand-in for the tax base module's YbnsrService: declarations (tcvat_nsrxx: org, type, skssqq,
// skssqz, billstatus, declarestatus, ...) looked up by org, template type and period. An offset
// moves the period by whole months (the end to its month's last day); extend params are further
// equal filters.
package kd.taxc.bdtaxr.common.db.table.tctb;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class YbnsrService {
    private static final String NSRXX = "tcvat_nsrxx";
    private static final String FIELDS = "id,billno,org,type,skssqq,skssqz,billstatus,declarestatus,paystatus";

    public static DynamicObject queryYbnsr(String orgid, String type, String startDate, String endDate, Map<String, Object> extendParams) {
        return queryYbnsr(orgid, type, startDate, endDate, 0, extendParams);
    }

    public static DynamicObject queryYbnsr(String orgid, String type, String startDate, String endDate, int monthOffset, Map<String, Object> extendParams) {
        Date start = DateUtils.trunc(DateUtils.addMonth(DateUtils.stringToDate(startDate), monthOffset));
        Date end = DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate(endDate), monthOffset));
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("org", "=", Long.parseLong(orgid)));
        filters.add(new QFilter("type", "=", type));
        filters.add(new QFilter("skssqq", "=", start));
        filters.add(new QFilter("skssqz", "=", end));
        if (extendParams != null) {
            extendParams.forEach((k, v) -> filters.add(new QFilter(k, "=", v)));
        }
        return QueryServiceHelper.queryOne(NSRXX, FIELDS, filters.toArray(new QFilter[0]));
    }

    /** The id of the declaration of the period moved by monthOffset months; "0" when there is none. */
    public static String queryYbnsrPre(String orgid, String type, String startDate, String endDate, int monthOffset) {
        DynamicObject row = queryYbnsr(orgid, type, startDate, endDate, monthOffset, null);
        return row == null ? "0" : row.getString("id");
    }

    /** The declarations of the orgs inside [skssqq, skssqz] whose period has the given length ("month", "season", "year"). */
    public static DynamicObjectCollection querySbbs(List<String> orgids, String type, String taxLimit, String skssqq, String skssqz) {
        List<Long> ids = new ArrayList<>();
        orgids.forEach(o -> ids.add(Long.parseLong(String.valueOf(o))));
        DynamicObjectCollection out = new DynamicObjectCollection();
        for (DynamicObject row : QueryServiceHelper.query(NSRXX, FIELDS, new QFilter[]{new QFilter("org", "in", ids),
                new QFilter("type", "=", type), new QFilter("skssqq", ">=", DateUtils.stringToDate(skssqq)), new QFilter("skssqz", "<=", DateUtils.stringToDate(skssqz))}, "skssqz asc")) {
            if (taxLimit == null || taxLimit.equals(DateUtils.getTaxLimit(row.getDate("skssqq"), row.getDate("skssqz")))) {
                out.add(row);
            }
        }
        return out;
    }
}
