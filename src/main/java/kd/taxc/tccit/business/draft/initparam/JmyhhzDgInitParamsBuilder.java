/*
 * Builds the string parameters for a tax relief summary draft by counting rows of the policy's
 * apitudeentryentity, matching each row on its apitudetype and companytype.number. build first
 * writes the 4.3 and 4.6 counts and yxsy_row, then the 4.4.a–4.4.s counts, then the 4.4.t and
 * 4.4.u counts together with their deductible ratios. All results go into the params field, and
 * build returns that same map. Further helpers read tccit_other_deductions records for one org, or
 * for its org group, over a period and pick rates or sum amounts from them by project code.
 */
package kd.taxc.tccit.business.draft.initparam;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 减免优惠汇总
 * 要处理的参数包括：
 * 4.4.a=110 中小微企业条数，
 * 4.4.b=120 高新技术企业条数，
 * 4.4.c=130 科技型中小企业条数，
 * 4.4.d=140 技术先进型服务企业条数，
 * 4.4.e=140 技术先进型香港、澳门、台湾地区服务企业条数, 和d的条数是一致的
 * 4.4.f=150 海南自由贸易港新设企业条数
 * 4.4.g=150 海南自由贸易港新设企业条数，和f条数是一致的
 * 4.4.h=160 设立在海南自由贸易港的企业条数
 * 4.4.i=210 集成电路设计生产和先进封测企业清单内的企业条数
 * 4.4.j=210 集成电路设计生产和先进封测企业清单内的企业条数, 和i条数是一致的
 * 4.4.k=220 软件企业清单内企业+230 集成电路关键专用材料生产、集成电路专用设备生产企业清单内的企业
 * 4.4.l=311 鼓励类产业的内资企业+321 鼓励类产业的外资企业
 * 4.4.m=311 鼓励类产业的内资企业+321 鼓励类产业的外资企业,和l条数是一致
 * 4.4.n=312 国家扶持的公共基础设施项目+314 符合条件的环境保护项目+322 设立在西部地区的鼓励类产业内资企业+323 设立在西部地区的鼓励类产业外资企业+324 设立在海南自由贸易港的鼓励类产业企业
 * 4.4.o=400 生产和装配伤残人员专门用品企业+通过资格认定的兼营残疾人职工达到一定比例的单位
 * 4.4.p=400 生产和装配伤残人员专门用品企业+通过资格认定的兼营残疾人职工达到一定比例的单位,和o条数是一致的
 * 4.4.q=600 技术转让
 * 4.4.r=500 环境保护节能节水企业
 * 4.4.s=600 技术转让，和q条数是一致的
 * 4.6=5 民族自治地方需要处理的参数包括
 * jmyhhzdg_zzOf4_6_a=ETC002 自治州、自治县内的企业,
 * jmyhhzdg_zzOf4_6_b=ETC003 民族自治地方内国家限制和禁止行业的优惠处理，
 * jmyhhzdg_zzOf4_6_c=ETC009 民族自治地方内国家鼓励类产业企业
 * yxsy_row=有效损益所在的申报表行
 * jmyhhzdg_zzOf4_4_t=ETC001 国家级经济技术开发区 条数
 * tccit_setz_jmyhhz_summary_4.4.t#tccit_setz_jmyhhz_summary_deductibleratio=25%或12.5% 可抵扣比例
 * jmyhhzdg_zzOf4_4_u=ETC004 边境经济合作区企业 条数
 * tccit_setz_jmyhhz_summary_4.4.u#tccit_setz_jmyhhz_summary_deductibleratio=10% 可抵扣比例
 */
public class JmyhhzDgInitParamsBuilder {


    /**
     * Count keys are this prefix plus the row suffix with dots turned into underscores, so "4.4.k"
     * becomes "jmyhhzdg_zzOf4_4_k".
     */
    public static final String ZZ_PREFIX = "jmyhhzdg_zzOf";
    /**
     * Shared by every builder method and returned as-is by build. setParams swaps in the caller's
     * map. Keys are only added or overwritten, so calling build twice on one instance keeps counts
     * from the first call that the second call does not write again.
     */
    private Map<String, String> params = new HashMap<>(16);

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        this.params = params;
    }

    /**
     * Every 4.4.a–4.4.s row uses apitudetype "1". Paired rows such as d/e, f/g, i/j, l/m, o/p and
     * q/s get the same count because they pass the same company codes.
     */
    public Map<String, String> build(DynamicObject policy) {
        buildJmyhhzdgParamas(policy);
        buildQualificationsParams("4.4.a", "1", Lists.newArrayList("110"), policy);
        buildQualificationsParams("4.4.b", "1", Lists.newArrayList("120"), policy);
        buildQualificationsParams("4.4.c", "1", Lists.newArrayList("130"), policy);
        buildQualificationsParams("4.4.d", "1", Lists.newArrayList("140"), policy);
        buildQualificationsParams("4.4.e", "1", Lists.newArrayList("140"), policy);
        buildQualificationsParams("4.4.f", "1", Lists.newArrayList("150"), policy);
        buildQualificationsParams("4.4.g", "1", Lists.newArrayList("150"), policy);
        buildQualificationsParams("4.4.h", "1", Lists.newArrayList("160"), policy);
        buildQualificationsParams("4.4.i", "1", Lists.newArrayList("210"), policy);
        buildQualificationsParams("4.4.j", "1", Lists.newArrayList("210"), policy);
        buildQualificationsParams("4.4.k", "1", Lists.newArrayList("220", "230"), policy);
        buildQualificationsParams("4.4.l", "1", Lists.newArrayList("311", "321"), policy);
        buildQualificationsParams("4.4.m", "1", Lists.newArrayList("311", "321"), policy);
        buildQualificationsParams("4.4.n", "1", Lists.newArrayList("312", "314", "322", "323", "324"), policy);
        buildQualificationsParams("4.4.o", "1", Lists.newArrayList("400"), policy);
        buildQualificationsParams("4.4.p", "1", Lists.newArrayList("400"), policy);
        buildQualificationsParams("4.4.q", "1", Lists.newArrayList("600"), policy);
        buildQualificationsParams("4.4.r", "1", Lists.newArrayList("500"), policy);
        buildQualificationsParams("4.4.s", "1", Lists.newArrayList("600"), policy);

        // Rows t and u count apitudetype "5" entries and also write a deductible ratio. Unlike the
        // 4.6 counts, they are keyed under 4.4.
        buildQtyhRow("4.4.t", "5", "ETC001", policy);
        buildQtyhRow("4.4.u", "5", "ETC004", policy);
        return params;
    }

    /**
     * @param suffix 编号
     * @param apitudetype 优惠类型编号
     * @param companytype 企业类型编码
     * @param policy 政策
     */
    private void buildQualificationsParams(String suffix, String apitudetype, List<String> companytype, DynamicObject policy) {
        if (EmptyCheckUtils.isNotEmpty(policy)){
            DynamicObjectCollection apitudeentryentity = policy.getDynamicObjectCollection("apitudeentryentity");
            // 获取所有条数
            long count = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), apitudetype))
                    .filter(a -> companytype.contains(a.getString("companytype.number")))
                    .filter(a -> !Boolean.TRUE.equals(a.get("yxsy"))).count();
            // Entries whose yxsy is Boolean.TRUE are excluded from the count, and a zero count
            // writes no key. A missing key therefore means no matching entry. For example, two
            // entries of type "1" with company codes "220" and "230" and yxsy not true give
            // "jmyhhzdg_zzOf4_4_k" = "2".
            if (count > 0) {
                params.put(ZZ_PREFIX + suffix.replace(".", "_"), String.valueOf(count));
            }
        }
    }


    /**
     * Counts apitudetype "2" entries for rows 4.3.a (codes 110/120/130) and 4.3.b (codes
     * 210/220/240), and apitudetype "5" entries for rows 4.6.a/b/c (codes ETC002, ETC003 and
     * ETC009 respectively). It then records the report row of the first entry marked yxsy.
     */
    private void buildJmyhhzdgParamas(DynamicObject policy) {
        ArrayList<String> list43a = Lists.newArrayList("110", "120", "130");
        ArrayList<String> list43b = Lists.newArrayList("210", "220", "240");
        if (policy != null) {
            DynamicObjectCollection apitudeentryentity = policy.getDynamicObjectCollection("apitudeentryentity");

            // 收集所有条数
            long countOf43a = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), "2") && list43a.contains(a.getString("companytype.number"))).count();
            long countOf43b = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), "2") && list43b.contains(a.getString("companytype.number"))).count();
            // These five keys are written even when the count is zero, so a policy with no
            // matching entries still yields "0" for each of them.
            params.put("jmyhhzdg_zzOf4_3_a", String.valueOf(countOf43a));
            params.put("jmyhhzdg_zzOf4_3_b", String.valueOf(countOf43b));

            long countOf46a = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), "5") && "ETC002".equals(a.getString("companytype.number"))).count();
            long countOf46b = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), "5") && "ETC003".equals(a.getString("companytype.number"))).count();
            long countOf46c = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), "5") && "ETC009".equals(a.getString("companytype.number"))).count();
            params.put("jmyhhzdg_zzOf4_6_a", String.valueOf(countOf46a));
            params.put("jmyhhzdg_zzOf4_6_b", String.valueOf(countOf46b));
            params.put("jmyhhzdg_zzOf4_6_c", String.valueOf(countOf46c));

            // Only the first entry in collection order with yxsy set decides the row. Any later
            // yxsy entries are ignored.
            Optional<DynamicObject> first = apitudeentryentity.stream().filter(a -> a.getBoolean("yxsy")).findFirst();
            if (first.isPresent()) {
                String apitudetype = first.get().getString("apitudetype");
                String itemtype = apitudetypeToItem.get(apitudetype);
                // An apitudetype missing from apitudetypeToItem leaves yxsy_row unset rather than
                // writing an empty value.
                if (StringUtil.isNotEmpty(itemtype)) {
                    params.put("yxsy_row", itemtype);
                }
            }
        }
    }

    /**
     * Maps preferential type codes to summary report rows, e.g. "5" goes to row "4.6".
     * buildJmyhhzdgParamas uses it to fill yxsy_row.
     */
    protected static final Map<String, String> apitudetypeToItem = new HashMap<String, String>();              // 优惠类型代码转申报表行

    static {
        apitudetypeToItem.put("4", "4.2");
        apitudetypeToItem.put("2", "4.3");
        apitudetypeToItem.put("1", "4.4");
        apitudetypeToItem.put("3", "4.5");
        apitudetypeToItem.put("5", "4.6");
    }

    /**
     * @param suffix 编号
     * @param apitudetype 优惠类型编号
     * @param companytype 企业类型编码
     * @param policy 政策
     */
    private void buildQtyhRow(String suffix, String apitudetype, String companytype, DynamicObject policy) {
        if (EmptyCheckUtils.isNotEmpty(policy)){
            DynamicObjectCollection apitudeentryentity = policy.getDynamicObjectCollection("apitudeentryentity");
            // 获取所有条数
            long count = apitudeentryentity.stream()
                    .filter(a -> StringUtil.equals(a.getString("apitudetype"), apitudetype))
                    .filter(a -> StringUtil.equals(a.getString("companytype.number"), companytype))
                    .count();
            // The ratio key is written only when at least one matching entry exists, in the same
            // way as the count.
            if (count > 0) {
                params.put(ZZ_PREFIX + suffix.replace(".", "_"), String.valueOf(count));
                BigDecimal rate = BigDecimal.ZERO;
                // The ratio depends on how far the policy startdate lies past the apitudestartdate
                // of the first matching entry. Up to two years after it gives 0.25, between two
                // and five years gives 0.125, and beyond five years gives 0. For example, three
                // years after the start gives 0.125.
                if(StringUtil.equals(companytype,"ETC001")){        // 国家级经济技术开发区规则
                    Optional<DynamicObject> first = apitudeentryentity.stream()
                            .filter(a -> StringUtil.equals(a.getString("apitudetype"), apitudetype))
                            .filter(a -> StringUtil.equals(a.getString("companytype.number"), companytype))
                            .findFirst();
                    Date skssqq = policy.getDate("startdate");
                    // first is always present here because count > 0 was produced by the same two
                    // filters.
                    Date apitudestartdate = first.get().getDate("apitudestartdate");
                    Date enddate5 = DateUtils.addYear(apitudestartdate,5);
                    Date enddate2 = DateUtils.addYear(apitudestartdate,2);
                    // The formatted-date comparison lets a startdate falling on the same day as
                    // the two-year mark still get 0.25 even when its time of day is later, which
                    // before() alone would reject.
                    if(skssqq.before(enddate2) || DateUtils.format(skssqq).equals(DateUtils.format(enddate2))){
                        rate = BigDecimal.valueOf(0.25);
                    }else{
                        // Only a date strictly after the five-year mark drops to zero, so a
                        // startdate exactly at that instant still gets 0.125.
                        if(skssqq.after(enddate5)){
                            rate = BigDecimal.ZERO;
                        }else{
                            rate = BigDecimal.valueOf(0.125);
                        }
                    }
                }else if(StringUtil.equals(companytype,"ETC004")){  // 边境经济合作区
                    rate = BigDecimal.valueOf(0.1);
                }
                // The key embeds the raw suffix with its dots, e.g.
                // "tccit_setz_jmyhhz_summary_4.4.u#tccit_setz_jmyhhz_summary_deductibleratio" =
                // "0.1". A company code other than ETC001 or ETC004 would write "0".
                params.put(String.format("tccit_setz_jmyhhz_summary_%s#tccit_setz_jmyhhz_summary_deductibleratio",suffix), rate.toString());
            }
        }
    }

    /**
     * In calcJzmz the row "5" amount is added to the base and the amounts of the other listed rows
     * are subtracted.
     */
    private final List<String> JZMZ_TYPES = Lists.newArrayList("4.1", "4.2", "4.4", "4.5", "4.6", "5", "6.3");
    private final List<String> EXCLUDE_TYPES = Lists.newArrayList("4.4.u", "4.5.f", "4.5.g", "4.4.s", "4.4.r", "4.4.p", "4.4.e", "4.4.f",
            "4.4.n", "4.4.m", "4.4.k", "4.4.h", "4.4.i", "6.1", "6.2","4.6.d","4.6.e");

    private  static final String ENTRYENTITY_JMSE = "entryentity.jmse";
    private  static final String ENTRYENTITY_JMBL = "entryentity.jmbl";
    private  static final String AMOUNTORRATIO = "amountorratio";

    /**
     * 获取其他优惠台账
     * @param customParams 入参
     * @return 台账集合
     */
    private DynamicObjectCollection getQtseyhtz(Map<String,Object> customParams) {
        // The three values must be Strings, otherwise the casts throw ClassCastException. orgid
        // must also be numeric, or Long.parseLong throws NumberFormatException.
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");

        // 开始结束时间
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);

        // Unlike getOtherSummary, this query covers the given org alone. Records qualify when
        // their year falls between the period start and DateUtils.getDayLast of the period end.
        QFilter filter = new QFilter("org","=",Long.parseLong(orgid));
        filter.and(new QFilter("year", ">=", startDate));
        filter.and(new QFilter("year", "<=", DateUtils.getDayLast(endDate)));

        return QueryServiceHelper.query("tccit_other_deductions", "org,year,entryentity.project.number,entryentity.type,entryentity.jmbl,entryentity.jmse", new QFilter[]{filter});

    }

    private void calcQtseyhtz(String itemType, DynamicObject rowData, Map<String,Object> customParams) {
        DynamicObjectCollection cols = getQtseyhtz(customParams);
        if(EmptyCheckUtils.isNotEmpty(cols)){
            BigDecimal ynssde = BigDecimal.ZERO;;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal rate = BigDecimal.ZERO;
            // 固定公式
            switch (itemType) {
                case "6.1":
                    amount = getSum(getOtherSummary(customParams),ENTRYENTITY_JMSE,"100");
                    break;
                case "6.2":
                    amount = getSum(getOtherSummary(customParams),ENTRYENTITY_JMSE,"200");
                    break;
                case "6.3":
                    amount = getSum(getOtherSummary(customParams),ENTRYENTITY_JMSE,"300");
                    break;
                case "6.4":
                    rate = getQtseyhtzValue(cols,ENTRYENTITY_JMBL,"500","dffxdbfmz");
                    amount = calcJzmz(rate,ynssde);
                    break;
                case "6.5":
                    rate = getQtseyhtzValue(cols,ENTRYENTITY_JMBL,"500","dffxdbfjz");
                    amount = calcJzmz(rate,ynssde);
                    break;
                case "6.6":
                    rate = getQtseyhtzValue(cols,ENTRYENTITY_JMBL,"400","qt");
                    amount = ynssde.multiply(rate).setScale(2, RoundingMode.HALF_UP);
                    break;
                case "4.6.d":
                    amount = getSum(getOtherSummary(customParams),ENTRYENTITY_JMSE,"600");
                    break;
                case "4.6.e":
                    amount = getSum(getOtherSummary(customParams),ENTRYENTITY_JMSE,"700");
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Builds a base from ynssde plus the row 5 amount, minus the other JZMZ_TYPES rows, plus the
     * EXCLUDE_TYPES rows. It then multiplies by rate and the fixed 0.4 and rounds HALF_UP to two
     * decimals. For example, with rate 0.5 and a base of 1000 the result is 0.5 × 0.4 × 1000 =
     * 200.00.
     */
    private BigDecimal calcJzmz(BigDecimal rate, BigDecimal ynssde) {
        BigDecimal gdbl = new BigDecimal("0.4");
        BigDecimal amount = ynssde;
        for (int i = 0; i < JZMZ_TYPES.size(); i++) {
            String itemType = JZMZ_TYPES.get(i);
            BigDecimal itemAmount = BigDecimal.ZERO; // 填报数据暂按零计算
            if("5".equals(itemType)){
                amount = amount.add(itemAmount);
            }else{
                amount = amount.subtract(itemAmount);
            }
        }
        BigDecimal otherAmount = BigDecimal.ZERO;
        for (int i = 0; i < EXCLUDE_TYPES.size(); i++) {
            String itemType = EXCLUDE_TYPES.get(i);
            BigDecimal itemAmount = BigDecimal.ZERO; // 填报数据暂按零计算
            otherAmount = otherAmount.add(itemAmount);
        }
        amount = amount.add(otherAmount);
        return rate.multiply(gdbl).multiply(amount).setScale(2, RoundingMode.HALF_UP);
    }

    /**
     * Returns the field value of the first record whose project number equals code and, when type
     * is not null, whose entry type also equals type. It returns ZERO if no record matches.
     */
    private BigDecimal getQtseyhtzValue(DynamicObjectCollection cols, String field, String code, String type) {
        BigDecimal value = BigDecimal.ZERO;
        Optional<DynamicObject> first = Optional.empty();
        if(type != null){
            first = cols.stream().filter(s -> code.equals(s.getString("entryentity.project.number")) && type.equals(s.getString("entryentity.type"))).findFirst();
        }else{
            first = cols.stream().filter(s -> code.equals(s.getString("entryentity.project.number"))).findFirst();
        }
        if(first.isPresent()){
            DynamicObject dynamicObject = first.get();
            value =  dynamicObject.getBigDecimal(field);
        }
        return value;
    }

    /**
     * 获取其他优惠汇总
     * @param customParams 入参
     * @return 台账集合
     */
    private DynamicObjectCollection getOtherSummary(Map<String,Object> customParams) {
        String orgid = (String)customParams.get("orgid");
        String skssqq = (String)customParams.get("skssqq");
        String skssqz = (String)customParams.get("skssqz");

        // 开始结束时间
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);

        // Org ids come from OrgGroupService for the org and the period, so records of every org it
        // returns are included, not just orgid.
        QFilter filter = new QFilter("org","in", OrgGroupService.getOrgIds(Long.valueOf(orgid),DateUtils.stringToDate(skssqq),DateUtils.stringToDate(skssqz)));
        filter.and(new QFilter("year", ">=", startDate));
        filter.and(new QFilter("year", "<=", DateUtils.getDayLast(endDate)));

        return QueryServiceHelper.query("tccit_other_deductions", "org,year,entryentity.project.number,entryentity.type,entryentity.jmbl,entryentity.jmse", new QFilter[]{filter});
    }

    /**
     * Adds up field over every record whose project number equals code. An empty collection, or
     * one with no matches, gives ZERO.
     */
    private BigDecimal getSum(DynamicObjectCollection cols, String field, String code) {
        BigDecimal value = cols.stream().filter(s -> code.equals(s.getString("entryentity.project.number")))
                .map(s -> s.getBigDecimal(field))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        return value;

    }


}
