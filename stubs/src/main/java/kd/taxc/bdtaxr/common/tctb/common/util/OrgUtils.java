// Stand-in for the tax base module's OrgUtils: org-group (summary scheme, tctb_org_group_latest)
// lookups. A group row is in force on a day when it took effect by then and is not yet invalid.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class OrgUtils {
    private static final String GROUP = "tctb_org_group_latest";

    /** effectdate <= date and (invaliddate >= date or no invaliddate). */
    public static QFilter getQFilter(Date date) {
        // Both bounds are inclusive, so a row is still in force on its invaliddate.
        return new QFilter("effectdate", "<=", date).and(new QFilter("invaliddate", ">=", date).or(QFilter.isNull("invaliddate")));
    }

    /** The member orgs (aggregator included) of the audited group the org collects, in force at enddate. */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String taxtype, String orgid, String enddate) {
        return QueryServiceHelper.query(GROUP, "orgrow.orgid as orgid,orgrow.declaration as declaration,orgrow.shareid as share,orgrow.levelname as levelname",
                new QFilter[]{new QFilter("taxtype", "=", taxtype), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"),
                        new QFilter("orgrow.collectorg", "=", Long.parseLong(orgid)), getQFilter(DateUtils.stringToDate(enddate))}, "orgrow.seq asc");
    }

    /**
     * The org that collects (aggregates) orgId, when orgId is another org's sharing member in the
     * period; null for an aggregator itself or an org in no group.
     */
    public static String queryOrgGroupDetailForAggregator(String taxtype, String shareid, String orgId, Date start, Date end) {
        QFilter[] filters = {new QFilter("taxtype", "=", taxtype), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"),
                new QFilter("orgrow.orgid", "=", Long.parseLong(orgId)), new QFilter("orgrow.shareid", "=", "1".equals(shareid) || "true".equals(shareid)),
                getQFilter(end)};
        for (DynamicObject row : QueryServiceHelper.query(GROUP, "orgrow.collectorg as collectorg,orgrow.orgid as orgid", filters)) {
            String collector = row.getString("collectorg");
            // Rows where the org collects itself are skipped, so an aggregator gets null; the
            // first other collector found is returned.
            if (collector != null && !collector.equals(orgId) && row.getString("orgid").equals(orgId)) {
                return collector;
            }
        }
        return null;
    }

    /** Limits an org filter's picker to taxpayer orgs with an audited, enabled tax registration. */
    public static void listFilterByIsTaxpayerAndEnableAndAudit(BeforeFilterF7SelectEvent args) {
        List<Long> taxpayers = QueryServiceHelper.query("bastax_taxorg", "org", new QFilter[]{new QFilter("istaxpayer", "=", Boolean.TRUE)})
                .stream().map(r -> r.getLong("org")).collect(Collectors.toList());
        List<Long> ids = QueryServiceHelper.query(TaxcMainConstant.ENTITYNAME, "orgid", new QFilter[]{new QFilter("status", "=", "C"),
                new QFilter("enable", "=", Boolean.TRUE), new QFilter("orgid", "in", taxpayers)}).stream().map(r -> r.getLong("orgid")).collect(Collectors.toList());
        args.getQfilters().add(new QFilter("id", "in", ids));
    }
}
