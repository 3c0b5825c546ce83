// Stand-in for the tax base module's DeclareCompanyTypeUtils: the declaring-company type of an
// enterprise income tax org from its audited org-group row in force at the period end (declaration
// "2" aggregator / "3" branch, sharing or not: 210/220/311/312; no group: 100), and the draft and
// return form types that follow from it.
package kd.taxc.bdtaxr.common.tccit.common;

import java.util.Arrays;
import java.util.Collections;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareCompanyTypeUtils {
    public static DynamicObject getOrgGroup(String orgid, String endDate) {
        return QueryServiceHelper.queryOne("tctb_org_group_latest",
                "effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname,orgrow.kdqjyqylx as kdqjyqylx",
                new QFilter[]{new QFilter("taxtype", "=", "qysds"), new QFilter("orgrow.orgid", "=", Long.parseLong(orgid == null || orgid.trim().isEmpty() ? "0" : orgid)),
                        new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C"), OrgUtils.getQFilter(DateUtils.stringToDate(endDate))});
    }

    public static String getDeclareCompanyType(String orgid, String endDate) {
        DynamicObject group = getOrgGroup(orgid, endDate);
        if (group == null) {
            return "100";
        }
        boolean share = group.getBoolean("share");
        // String.valueOf turns a missing declaration into "null", which falls to the default
        // branch and gives 100.
        switch (String.valueOf(group.getString("declare"))) {
            case "2":
                return share ? "210" : "220";
            case "3":
                return share ? "311" : "312";
            default:
                return "100";
        }
    }

    /** 312 never applies; 311 need not apply when its group predates the year and its aggregator filed as a small enterprise. */
    public static Boolean noNeedApply(String declareCompanyType, String orgid, String startDate, String endDate) {
        if ("312".equals(declareCompanyType)) {
            return true;
        }
        if (!"311".equals(declareCompanyType)) {
            return false;
        }
        DynamicObject group = getOrgGroup(orgid, endDate);
        // The group must have taken effect before the first day of the period-end year; a group
        // effective on or after that day gives false.
        if (group == null || !group.getDate("effectdate").before(DateUtils.getFirstDateOfYear(DateUtils.stringToDate(endDate)))) {
            return false;
        }
        DynamicObject filed = YbnsrService.queryYbnsr(String.valueOf(group.getLong("parentid")), "qysdsjb", startDate, endDate, -12,
                Collections.singletonMap("declarestatus", "declared"));
        return filed != null && QueryServiceHelper.exists("tccit_qysds_a000000", new QFilter[]{new QFilter("sbbid", "=", filed.getString("id")),
                new QFilter("ewblxh", "=", "1"), new QFilter("xxwlqy", "=", "是")});
    }

    /** The draft (flag "year": WP0x, else WP1x) form type: 4 non-resident, 3 assessed, 2 branch, 1 otherwise. */
    public static String getDgType(String orgId, String endDate, String flag) {
        String prefix = "year".equals(flag) ? "WP0" : "WP1";
        DynamicObject card = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "qysds");
        if (card == null) {
            return prefix + "1";
        }
        if ("fjmqy".equals(card.getString("residenttype"))) {
            return prefix + "4";
        }
        if ("hdzs".equals(card.getString("levytype"))) {
            return prefix + "3";
        }
        // Example: with levytype czzs, company type 311 makes a seasonal draft WP12, while 210
        // makes it WP11.
        boolean branch = "czzs".equals(card.getString("levytype"))
                && !Arrays.asList("100", "210", "220", "230").contains(getDeclareCompanyType(orgId, endDate));
        return prefix + (branch ? "2" : "1");
    }
}
