// Stand-in for the tax base module's AssistService: assist (parameter) values of tpo_tcvat_assist
// by number, from the entry rows in force in the period (entry startdate/enddate, blank = open).
package kd.taxc.bdtaxr.common.assist;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class AssistService {
    public static List<String> queryAssistParams(String number, String orgId, String startDate, String endDate) {
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);
        List<String> values = new ArrayList<>();
        for (DynamicObject e : QueryServiceHelper.query("tpo_tcvat_assist", "entryentity.fvalue1 as value,entryentity.startdate as s,entryentity.enddate as e",
                new QFilter[]{new QFilter("number", "=", number)})) {
            Date s = e.getDate("s");
            Date t = e.getDate("e");
            boolean inForce = (s == null || end == null || !s.after(end)) && (t == null || start == null || !t.before(start));
            if (inForce && e.getString("value") != null) {
                values.add(e.getString("value"));
            }
        }
        return values;
    }
}
