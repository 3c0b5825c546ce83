/*
 * Resolves which tax orgs a batch run should cover for an org and period. It finds a policy record
 * matching the org, start date and end date, then reads the taxorg_id of each row in its
 * treeentryentity entry. With no matching record or an empty entry, the list holds just the given
 * org, so callers always get at least one element.
 */
package kd.taxc.tccit.business.batch;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class PolicyService {
    /***
     * 年度确认政策
     */
    public final static String TCCIT_POLICY_CONFIRM ="tccit_policy_confirm";
    /***
     * 季节性政策
     */
    public final static String TCCIT_SEASONAL_POLICY ="tccit_seasonal_policy";





    /***
     * 年度确认政策
     */
    public static List<Object> getOrgIdsByYearPolicy(String orgid,String startdate,String enddate){

        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("startdate", "=", DateUtils.stringToDate(startdate));
        QFilter q3 = new QFilter("enddate", "=", DateUtils.stringToDate(enddate));
        // queryOne fetches only the id, and the full record is then loaded so that its entry rows
        // can be read.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCCIT_POLICY_CONFIRM, "id", new QFilter[]{q1,q2,q3});
        if (dynamicObject!=null){
            DynamicObject load = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_POLICY_CONFIRM);
            DynamicObjectCollection treeentryentity = load.getDynamicObjectCollection("treeentryentity");
            // Elements here are Strings, and the fallback is the org id String. The seasonal
            // lookup below yields Longs instead, so the two lists do not compare equal for the
            // same orgs.
            List<Object> taxorgs = treeentryentity.stream().map(s -> s.getString("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taxorgs)){
                return  Lists.newArrayList(orgid);
            }
            return taxorgs;
        }
        return Lists.newArrayList(orgid);

    }


    /**
     * 季节性政策
     */
    public static List<Object> getOrgIdsBySeaSonalPolicy(String orgid,String startdate,String enddate){
        return getOrgIdsBySeaSonalPolicy(orgid,startdate,enddate,"nssb");
    }

    public static List<Object> getOrgIdsBySeaSonalPolicy(String orgid,String startdate,String enddate,String draftpurpose){
        // A null or blank purpose is treated as "nssb", the same value the three-argument overload
        // passes.
        if (StringUtil.isBlank(draftpurpose)){
            draftpurpose="nssb";
        }
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgid));
        QFilter q2 = new QFilter("startdate", "=", DateUtils.stringToDate(startdate));
        QFilter q3 = new QFilter("enddate", "=", DateUtils.stringToDate(enddate));
        // Unlike the yearly policy, the seasonal record must also match draftpurpose, so records
        // saved for other purposes are ignored.
        QFilter q4 = new QFilter("draftpurpose","=",draftpurpose);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(TCCIT_SEASONAL_POLICY, "id", new QFilter[]{q1,q2,q3,q4});
        if (dynamicObject!=null){
            DynamicObject load = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), TCCIT_SEASONAL_POLICY);
            DynamicObjectCollection treeentryentity = load.getDynamicObjectCollection("treeentryentity");
            List<Object> taxorgs = treeentryentity.stream().map(s -> s.getLong("taxorg_id")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(taxorgs)){
                // Example: orgid "100" with a matching record whose entry has no rows gives
                // [100L].
                return  Lists.newArrayList(Long.parseLong(orgid));
            }
            return taxorgs;
        }
        return Lists.newArrayList(Long.parseLong(orgid));
    }






}
