/*
 * Computes the cumulative current-period amount for a draft line from the confirmed policy.
 * Depending on levy type, data-source logic and draft purpose, it returns the period amount alone,
 * the period amount plus a previous cumulative amount, or the period amount plus a figure read
 * from the latest earlier declaration. getLastSbbId finds that earlier declaration by building the
 * period just before the policy period, and FETCH_SBB_MAP turns a line type code into the field
 * read from it. Any combination not handled yields zero.
 */
package kd.taxc.tccit.business.draft;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tccit.business.sbb.SbbQueryService;

/**
 * 按政策计算本期累计金额
 */
public class TaxPayService {

    /**
     * Keys are the line type codes passed as type, and values are field names in the main
     * declaration table. Both 013 and profit2025profit read lrze, and a type missing from the map
     * gives a null field name.
     */
    private static final Map<String,String> FETCH_SBB_MAP = new LinkedHashMap<>();
    static{
        FETCH_SBB_MAP.put("011", "yysr");
        FETCH_SBB_MAP.put("012", "yycb");
        FETCH_SBB_MAP.put("013", "lrze");
        FETCH_SBB_MAP.put("0111", "zycksr");
        FETCH_SBB_MAP.put("0112", "wtcksr");
        FETCH_SBB_MAP.put("0113", "ckdlfsr");
        FETCH_SBB_MAP.put("01403", "sjjfj");
        FETCH_SBB_MAP.put("01404", "xsfy");
        FETCH_SBB_MAP.put("01405", "glf");
        FETCH_SBB_MAP.put("01406", "yffy");
        FETCH_SBB_MAP.put("01407", "cwfy");
        FETCH_SBB_MAP.put("01408", "qtsy");
        FETCH_SBB_MAP.put("0140901", "gqtzqrdczsy");
        FETCH_SBB_MAP.put("0140902", "qttzsy");
        FETCH_SBB_MAP.put("01410", "jcktqsy");
        FETCH_SBB_MAP.put("01411", "gyjzbdsy");
        FETCH_SBB_MAP.put("01412", "xyjzss");
        FETCH_SBB_MAP.put("01413", "zcjzss");
        FETCH_SBB_MAP.put("01414", "zcczsy");
        FETCH_SBB_MAP.put("015", "yywsr");
        FETCH_SBB_MAP.put("016", "yywzc");

        FETCH_SBB_MAP.put("profit2025item12", "tzsy");
        FETCH_SBB_MAP.put("profit2025item18", "yylr");
        FETCH_SBB_MAP.put("profit2025profit", "lrze");
    }

    /**
     * 获取收入、成本本期列计金额公式
     */
    public static BigDecimal getBqlje(DynamicObject policy,String type, BigDecimal bqfse, BigDecimal sqlje,String draftPurpose){
        // A null policy yields zero rather than an exception.
        if(policy == null) return BigDecimal.ZERO;

        // 定性
        String residenttype = policy.getString("residenttype");
        // 征收方式
        String levytype = policy.getString("levytype");
        // 数据来源：本期发生额、本年累计
        String yjprofitslogic = policy.getString("yjprofitslogic");
        // 申报表归属
        String orgId = (String)Optional.ofNullable(policy.getString("orgid.id")).orElseGet(()->policy.getString("orgid"));
        Date startdate = policy.getDate("startdate");
        Date enddate = policy.getDate("enddate");
        // 核定方式
        String checkcollectway = policy.getString("checkcollectway");

        // 企业所得税查账征收申报主表一般征收的居民企业定性进行处理
        if ("jmqy".equals(residenttype) && "czzs".equals(levytype)) {
            // This branch needs residenttype jmqy and levytype czzs, while the hdzs branch below
            // checks only levytype.
            if ("bqfse".equals(yjprofitslogic)) {
                if ("nssb".equals(draftPurpose)) {// 取上期申报表累计金额+本期发生额
                    // Example: with bqfse 100 and 250 in the earlier declaration's mapped field,
                    // the result is 350.
                    String lastSbbId = getLastSbbId(orgId, "qysdsjb", startdate, enddate);
                    BigDecimal lrze = SbbQueryService.getQysdsZb(lastSbbId, FETCH_SBB_MAP.get(type));
                    return lrze.add(bqfse);
                }else if("sjjt".equals(draftPurpose)) {
                    // 本期发生额+上期列计金额
                    return BigDecimalUtil.addObject(bqfse, sqlje);
                }
            }else if("bnlje".equals(yjprofitslogic)){
                // 本期列等于本期发生额
                return bqfse;
            }
        }else if("hdzs".equals(levytype)){
            if ("bqfse".equals(yjprofitslogic)) {
                if ("nssb".equals(draftPurpose)) {
                    // Only types 011 and 012 are handled for nssb under hdzs; any other type falls
                    // through to zero at the end.
                    if("011".equals(type)){
                        // 本期= 本期发生额+上期最新的申报表
                        String lastSbbId = getLastSbbId(orgId, "qysds_hdzs_jb", startdate, enddate);
                        BigDecimal srze = SbbQueryService.getHdzs2018Zb(lastSbbId, "srze");
                        return srze.add(bqfse);
                    }else if("012".equals(type)){
                        // Only the rate-cost way reads the earlier declaration; other ways use
                        // bqfse plus sqlje instead.
                        if ("rate-cost".equals(checkcollectway)) {
                            String lastSbbId = getLastSbbId(orgId, "qysds_hdzs_jb", startdate, enddate);
                            BigDecimal yssrecycbfyze = SbbQueryService.getHdzs2018Zb(lastSbbId, "yssrecycbfyze");
                            return yssrecycbfyze.add(bqfse);
                        } else {
                            return BigDecimalUtil.addObject(bqfse, sqlje);
                        }
                    }
                }else if("sjjt".equals(draftPurpose)) {
                    // 本期发生额+上期列计金额
                    return BigDecimalUtil.addObject(bqfse, sqlje);
                }
            }else if("bnlje".equals(yjprofitslogic)){
                // 本期列等于本期发生额
                return bqfse;
            }
        }
        // Reached for any other levy type or logic value, for a jmqy/czzs bqfse case whose purpose
        // is neither nssb nor sjjt, or for hdzs nssb with a type other than 011 or 012.
        return BigDecimal.ZERO;
    }

    /**
     * 获取上期最新的申报表数据
     */
    public static String getLastSbbId(String orgid,String type,Date startdate ,Date enddate){
        // 获取月数
        int monthDiff = DateUtils.getMonthDiff(startdate,enddate);
        // 获取查询结束时间（同期的前一天）
        Date skssqz = DateUtils.addDay(startdate,-1);
        // 获取查询开始时间（同期的 月数位前的月初）
        Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(skssqz,-monthDiff+1));

        // 跨年的不去计算
        if(DateUtils.getYearOfDate(startdate) != DateUtils.getYearOfDate(skssqq)){
            // Example: startdate 2024-04-01 gives an end of 2024-03-31, and with a monthDiff of 3
            // the start is the first of the month two months earlier, 2024-01-01, in the same
            // year, so the query runs. Startdate 2024-01-01 gives an end of 2023-12-31, the start
            // lands in 2023, and "0" is returned instead.
            return "0";
        }

        // The returned value is used by getBqlje as the declaration id passed to SbbQueryService.
        return YbnsrService.queryYbnsrPre(orgid,type,DateUtils.format(skssqq),DateUtils.format(skssqz),0); // 获取上期
    }
}
