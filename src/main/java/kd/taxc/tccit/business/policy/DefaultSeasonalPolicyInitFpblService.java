/*
 * Builds three apportionment ratios for an organisation and period, keyed zjgftbl, czjzfpbl and
 * qbfzjgftbl. initFpbl shifts the requested period back by its own month difference. It reuses the
 * ratios saved in tccit_seasonal_policy for that earlier period when both that record and a
 * matching bill for the same period exist. Otherwise it falls back to the branch share scheme from
 * getGroupScheme, applied only when the organisation is marked share in its org group, and leaves
 * all three ratios at zero when it is not. cysyfp also calls getGroupScheme, reading only the
 * participation flag.
 */
package kd.taxc.tccit.business.policy;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IseasonalPolicyInitFpblService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;

public class DefaultSeasonalPolicyInitFpblService implements IseasonalPolicyInitFpblService {
    /**
     * 根据条件获取分摊参数中
     * zjgftbl 总机构分摊比例 czjzfpbl 成员统一分配比例 qbfzjgftbl 其他各分支行分摊比例
     *
     * @param orgid         主体id
     * @param startDate     所属期起
     * @param endDate       所属期止
     * @param declareType   申报类型
     * @param draftpurpose  草稿用途
     * @return
     */
    @Override
    public Map<String, BigDecimal> initFpbl(String orgid, String startDate, String endDate, String declareType, String draftpurpose) {
        // The map always ends with exactly these three keys, each put once at the end whichever
        // branch is taken.
        Map<String, BigDecimal> result = new HashMap<>(16);
        Date start = DateUtils.stringToDate(startDate);
        Date end = DateUtils.stringToDate(endDate);

        // The comparison period is the requested one moved back monthDiff months, with its end
        // pushed to that month's last day; for example, if getMonthDiff returns 3 for a quarter,
        // s1 and s2 bound the quarter before it, so the lookups below read the earlier period, not
        // the requested one.
        int monthDiff = DateUtils.getMonthDiff(start, end);
        Date s1 = DateUtils.addMonth(start, -monthDiff);
        Date s2 = DateUtils.getLastDateOfMonth2(DateUtils.addMonth(end, -monthDiff));
        //先根据组织名单是否被列入范围
        DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2");
        // Takes the first group row whose orgrow.orgid string equals orgid; with no such row
        // isShare is false and the fallback below yields all zeros.
        DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgid)).findFirst().orElse(null);
        boolean isShare = (object != null) && object.getBoolean("share");
        // The scheme is looked up by the end date, so the calendar year of end decides which
        // tccit_branch_share_bill rows qualify.
        DynamicObject sysDynamicObject = getGroupScheme(Long.valueOf(orgid), end);
        boolean cysyfp = false;
        BigDecimal sysfpbl = BigDecimal.ZERO;
        if (sysDynamicObject != null) {
            cysyfp = sysDynamicObject.getBoolean("participation");
            sysfpbl = sysDynamicObject.getBigDecimal("sharerate");
        }
        QFilter filter = QFilter.of("orgid.id=? and startdate=? and enddate=? and draftpurpose=? and declaretype = ?", new Object[]{Long.parseLong(orgid), s1, s2, draftpurpose, declareType});
        //只查询普通草稿中有数据的情况，并获取数据
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tccit_seasonal_policy", "zjgftbl,czjzfpbl,qbfzjgftbl", new QFilter[]{filter});
        DynamicObject mainObj = null;
        // The bill table and its date field names depend on draftpurpose: nssb checks
        // tccit_seasonal_dg_bill by startdate and enddate, and any other value checks
        // tccit_sjjt_list by skssqq and skssqz.
        if ("nssb".equals(draftpurpose)) {
            mainObj = QueryServiceHelper.queryOne("tccit_seasonal_dg_bill", "id", new QFilter[]{QFilter.of("org.id=? and startdate=? and enddate=? and templatetype = ?", new Object[]{Long.parseLong(orgid), s1, s2, "draft_qysdsjb"})});
        } else {
            mainObj = QueryServiceHelper.queryOne("tccit_sjjt_list", "id", new QFilter[]{QFilter.of("org.id=? and skssqq=? and skssqz=? and templatetype = ?", new Object[]{Long.parseLong(orgid), s1, s2, "draft_qysdsjb"})});
        }
        BigDecimal zjgftblValue = BigDecimal.ZERO;
        BigDecimal czjzfpblValue = BigDecimal.ZERO;
        BigDecimal qbfzjgftblValue = BigDecimal.ZERO;
        // Stored ratios win only when both the earlier policy record and the earlier bill exist;
        // either one alone falls through to the scheme rules.
        if (mainObj != null && dynamicObject != null) {
            zjgftblValue = dynamicObject.getBigDecimal("zjgftbl");
            czjzfpblValue = dynamicObject.getBigDecimal("czjzfpbl");
            qbfzjgftblValue = dynamicObject.getBigDecimal("qbfzjgftbl");
        } else {
            //按分支机构分摊方案取值
            if (isShare) {
                //参与分配
                if (cysyfp) {
                    zjgftblValue = sysfpbl;
                    //其他各分支
                    qbfzjgftblValue = new BigDecimal("1").subtract(zjgftblValue).subtract(czjzfpblValue);
                } else {
                    // Without participation a fixed split applies, and its three parts sum to 1.
                    zjgftblValue = new BigDecimal("0.25");
                    czjzfpblValue = new BigDecimal("0.25");
                    qbfzjgftblValue = new BigDecimal("0.50");
                }
            }
        }
        result.put("zjgftbl", zjgftblValue);
        result.put("czjzfpbl", czjzfpblValue);
        result.put("qbfzjgftbl", qbfzjgftblValue);
        return result;
    }

    public DynamicObject getGroupScheme(Long orgid, Date skssqq) {

        // Matches a qualifying bill whose period falls anywhere in the calendar year of skssqq;
        // queryOne then returns one row, or null when none match.
        Date startyear = DateUtils.getFirstDateOfYear(skssqq);
        Date endyear = DateUtils.getLastDateOfYear(skssqq);

        QFilter filter = QFilter.of("org.id = ? and period >= ? and period <= ? and declaration = ?", new Object[]{orgid, startyear, endyear, "2"});
        return QueryServiceHelper.queryOne("tccit_branch_share_bill", "participation,sharerate", new QFilter[]{filter});
    }

    /**
     * 获取分摊方案是否参与分配
     *
     * @param orgid
     * @param skssqq
     * @return
     */
    public Boolean cysyfp(Long orgid, Date skssqq) {
        DynamicObject dynamicObject = getGroupScheme(orgid, skssqq);
        // Treats a year with no scheme as not participating, so callers get false instead of
        // having to handle null.
        return (dynamicObject == null) ? false : dynamicObject.getBoolean("participation");
    }

}
