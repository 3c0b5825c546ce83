/*
 * Looks up, deletes and reads allocation rates from annual policy confirmations in the
 * tccit_policy_confirm entity, keyed by organization and period. getPolicy fetches the id first
 * and then loads the full record. getRate returns one of three allocation ratios, and returns zero
 * unless the stored declaretype is "210".
 */
package kd.taxc.tccit.business.policy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
  * 年度政策查询
**/
public class YearPolicyService {

    public static final String POLICY_CONFIRM = "tccit_policy_confirm";
    private static final String ORGID = "orgid";

    /**
     * Returns null when nothing matches; otherwise the record is loaded in full because the query
     * row holds only the id.
     */
    public static DynamicObject getPolicy(Long orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter(ORGID, QCP.equals, orgId);
        QFilter startFilter = new QFilter("startdate", QCP.equals, startDate);
        QFilter endFilter = new QFilter("enddate", QCP.equals, endDate);
        DynamicObject policy = QueryServiceHelper.queryOne(POLICY_CONFIRM, "id", new QFilter[]{orgFilter, startFilter, endFilter});
        return Optional.ofNullable(policy)
                .map(s -> BusinessDataServiceHelper.loadSingle(s.get("id"), POLICY_CONFIRM))
                .orElseGet(() -> null);
    }



    public static void clearCurrentPeriod(Long orgid, Date startDate, Date endDate){
        // 删除当前组织在该起止日期内的年度政策
        QFilter q1 = new QFilter("orgid", QCP.equals, orgid);
        QFilter q2 = new QFilter("startdate", QCP.equals, startDate);
        QFilter q3 = new QFilter("enddate", QCP.equals, endDate);
        // Removes every record matching the organization and exact dates, not only the first.
        DeleteServiceHelper.delete(POLICY_CONFIRM,new QFilter[]{q1,q2,q3});
    }


    /**
     * Matches on organization and end date only. A type of "zjgftbl" defaults to 0.5, "czjzfpbl"
     * defaults to 0.25, and any other type string reads fzjgftbl with a default of 0.25. Example:
     * declaretype "210" with type "czjzfpbl" and no stored value gives 0.25; any other declaretype
     * gives 0.
     */
    public static BigDecimal getRate(String orgid, String endDate, String type) {
        QFilter qFilter = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter qFilter1 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        DynamicObject dyo = QueryServiceHelper.queryOne(POLICY_CONFIRM, "declaretype,zjgftbl,czjzfpbl,fzjgftbl", new QFilter[]{qFilter, qFilter1});
        // 默认为0
        BigDecimal rate = new BigDecimal(0);
        // 仅申报类型为210时取分摊比例，未填写时使用默认比例
        if (null != dyo && "210".equals(dyo.getString("declaretype"))) {
            if ("zjgftbl".equals(type)) {
                if (dyo.getString("zjgftbl") != null) {
                    // Stored ratios are kept as strings, so a non-numeric value makes the
                    // BigDecimal constructor throw.
                    rate = new BigDecimal(dyo.getString("zjgftbl"));
                } else {
                    rate = new BigDecimal("0.5");
                }
            } else if ("czjzfpbl".equals(type)) {
                if (dyo.getString("czjzfpbl") != null) {
                    rate = new BigDecimal(dyo.getString("czjzfpbl"));
                } else {
                    rate = new BigDecimal("0.25");
                }
            } else {
                if (dyo.getString("fzjgftbl") != null) {
                    rate = new BigDecimal(dyo.getString("fzjgftbl"));
                } else {
                    rate = new BigDecimal("0.25");
                }
            }
        }
        return rate;
    }

}
