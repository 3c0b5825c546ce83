/*
 * Works out how a taxpayer organisation files its enterprise income tax for a period, based on its
 * latest approved group record. getOrgGroup reads that record, filtered by org id, tax type
 * "qysds", status "2", bill status "C" and an OrgUtils filter built from the end date.
 * getDeclareCompanyType turns the record's declare and share flags into a three-digit type code.
 * getBusinesstype and getDgType map that code to further codes, and noNeedApply combines it with
 * lessCurrentApply and isSmallType. Each method runs its own queries and shares no state beyond
 * the constants.
 */
package kd.taxc.tccit.business.declare;

import com.google.common.collect.Lists;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

public class DeclareCompanyTypeService {
    private static final String STATUS_SUMMARIZE = "2";

    private static final String STATUS_UNSUMMARIZE = "3";

    private static final String WP01 = "WP01";

    private static final String WP11 = "WP11";

    private static final String WP02 = "WP02";

    private static final String WP12 = "WP12";

    private static final String WP03 = "WP03";

    private static final String WP13 = "WP13";

    private static final String WP04 = "WP04";

    private static final String WP14 = "WP14";


    private static final Charset UTF_8 = StandardCharsets.UTF_8;

    /**
     * Returns one row with the aliased fields effectdate, orgid, share, declare, parentid, orgname
     * and kdqjyqylx that the other methods read, or null when nothing matches. A non-numeric orgid
     * makes Long.parseLong throw.
     */
    public static DynamicObject getOrgGroup(String orgid, String endDate) {
        Date date1 = DateUtils.stringToDate(endDate);
        // A blank orgid is turned into id 0, so the query runs and simply finds no organisation
        // with that id instead of failing on parse.
        QFilter orgFilter = new QFilter("orgrow.orgid", "=", Long.parseLong(StringUtil.isBlank(orgid) ? "0" : orgid));
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");

        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter, orgFilter,
                statusFilter, billstatusFilter, OrgUtils.getQFilter(date1)});
        return object;
    }


    /**
     * 企业申报类型
     *
     * @param orgid   纳税人id
     * @param endDate 结束日期
     * @return 申报类型
     */
    public static String getDeclareCompanyType(String orgid, String endDate) {
        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        // "100" is kept when there is no group record or when the flags match none of the four
        // pairs below.
        String declareType = "100";
        if (orgGroup != null) {
            String declaration = orgGroup.getString("declare");
            String share = orgGroup.getString("share");
            // The mapping is declare "2" with share "true" to 210, "2" with "false" to 220, "3"
            // with "true" to 311, and "3" with "false" to 312. MessageDigest.isEqual on the UTF-8
            // bytes acts as a plain equality test, so a declare value of "1" leaves the type at
            // 100.
            if (MessageDigest.isEqual(STATUS_SUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("true".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "210";
            } else if (MessageDigest.isEqual(STATUS_SUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("false".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "220";
            } else if (MessageDigest.isEqual(STATUS_UNSUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("true".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "311";
            } else if (MessageDigest.isEqual(STATUS_UNSUMMARIZE.getBytes(UTF_8), declaration.getBytes(UTF_8))
                    && MessageDigest.isEqual("false".getBytes(UTF_8), share.getBytes(UTF_8))) {
                declareType = "312";
            }
        }
        return declareType;
    }


    public static Boolean lessCurrentApply(String orgid, String endDate) {

        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        if (orgGroup == null) {
            return Boolean.FALSE;
        }
        Date effectdate = orgGroup.getDate("effectdate");
        // 比申报月份所在年份早
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(DateUtils.stringToDate(endDate));
        // The result is TRUE only when the record took effect strictly before 1 January of the end
        // date's year. A record effective on 1 January of that year gives FALSE.
        if (effectdate.before(firstDateOfYear)) {
            return Boolean.TRUE;
        } else {
            return Boolean.FALSE;
        }
    }

    public static Boolean isSmallType(String orgid, String startDate, String endDate, Boolean isFz) {
        DynamicObject orgGroup = getOrgGroup(orgid, endDate);
        if (orgGroup == null) {
            return Boolean.FALSE;
        }
        // When isFz is set, the parent organisation's declared return is examined instead of the
        // organisation's own.
        Long id = isFz ? orgGroup.getLong("parentid") : orgGroup.getLong("orgid");
        Map<String, Object> extendParams = new HashMap<>();
        extendParams.put("declarestatus", "declared");
        // Looks for a declared "qysdsjb" return in the given range; with no such return, the
        // organisation is not counted as small.
        DynamicObject dynamicObject = YbnsrService.queryYbnsr(String.valueOf(id), "qysdsjb", startDate, endDate, -12, extendParams);
        if (dynamicObject == null) {
            return Boolean.FALSE;
        }
        QFilter filter = new QFilter("sbbid", "=", dynamicObject.getString("id"));
        QFilter rowFilter = new QFilter("ewblxh", "=", "1");
        // The match is on the localized text loaded under key DeclareCompanyTypeService_0,
        // compared against the xxwlqy column.
        QFilter smallFilter = new QFilter("xxwlqy", "=", ResManager.loadKDString("是", "DeclareCompanyTypeService_0",
                "taxc-tccit", new Object[0]));
        DynamicObject object = QueryServiceHelper.queryOne("tccit_qysds_a000000", "xxwlqy", new QFilter[]{filter, rowFilter, smallFilter});
        // The result is TRUE only if that return has a row with ewblxh "1" whose xxwlqy equals the
        // localized text.
        return (object != null);
    }

    public static Boolean noNeedApply(String declareCompanyType, String orgid, String startDate, String endDate) {
        // Type 312 returns true at once, without any queries.
        if (declareCompanyType.equals("312")) {
            return true;
        }

        Boolean lessCurrentApply = lessCurrentApply(orgid, endDate);
        // Because 312 has already returned, isFz is effectively true only for 311.
        Boolean isFz = declareCompanyType.equals("311") || declareCompanyType.equals("312");
        Boolean smallType = isSmallType(orgid, startDate, endDate, isFz);

        // Both lookups run for every type, but only 311 can yield true. For example, type 210
        // still queries twice and then returns false.
        return declareCompanyType.equals("311") && lessCurrentApply && smallType;
    }

    /**
     * 获取纳税人类型
     *
     * @param orgId      纳税人id
     * @param startDate  开始日期
     * @param endDate    结束日期
     * @return 获取纳税人类型
     */
    public static String getBusinesstype(String orgId, String startDate, String endDate) {
        // 获取申报主体类型
        String declareCompanyType = getDeclareCompanyType(orgId, endDate);
        // The mapping is 100, 220 or 230 to "1"; 210 to "1" or "2" depending on the
        // small-enterprise check on the organisation's own return; 311 to "3"; and anything else,
        // such as 312, to an empty string.
        if ( "100".equals(declareCompanyType) || "220".equals(declareCompanyType)|| "230".equals(declareCompanyType)) {
            // 100、220、230一组
            return "1";
        }else if ( "210".equals(declareCompanyType)) {
            // 210：查询是否是小型微利企业
            Boolean smallType = isSmallType(orgId, startDate, endDate, Boolean.FALSE);
            return smallType  ? "1" : "2";
        } else if ( "311".equals(declareCompanyType)) {
            return "3";
        } else {
            return "";
        }
    }


    /**
     * flag "year" picks the first code of each pair, and any other flag picks the second. The
     * checks run in order: no category, then residenttype "fjmqy", then levytype "hdzs", then
     * "czzs". Any other levytype falls through to WP01/WP11. For example, "czzs" with type 311 and
     * flag "year" gives WP02.
     */
    public static String getDgType(String orgId, String endDate, String flag) {
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgId), "qysds");
        if (category == null) {
            return flag.equals("year") ? WP01 : WP11;
        }
        String residenttype = category.getString("residenttype");
        String levytype = category.getString("levytype");
        if ("fjmqy".equals(residenttype)) { //非居民企业
            return flag.equals("year") ? WP04 : WP14;
        } else if (levytype.equals("hdzs")) {// 核定征收
            return flag.equals("year") ? WP03 : WP13;
        } else if (levytype.equals("czzs")) {   //查账征收
            String declareCompanyType = getDeclareCompanyType(orgId, endDate);
            // For audited collection, types 100, 210, 220 and 230 share WP01/WP11, and every other
            // type gets WP02/WP12.
            if (Lists.newArrayList(new String[]{"100", "210", "220","230"}).contains(declareCompanyType)) {
                return flag.equals("year") ? WP01 : WP11;
            } else {
                return flag.equals("year") ? WP02 : WP12;
            }
        }
        return flag.equals("year") ? WP01 : WP11;
    }
}
