/*
 * Reads, builds and deletes quarterly corporate income tax policy records in the
 * tccit_seasonal_policy entity, keyed by organization, period and draft purpose.
 * initSeasonalPolicy assembles the defaults for a new quarter from several sources. The
 * restricted-industry flag and the levy, resident and collection types come from the
 * organization's tax main card. The profit-allocation logic comes from an application parameter,
 * and the start-of-quarter headcount comes from the previous quarter's filed return or policy. The
 * end-of-quarter headcount is the employee-count total of the organization's tax group. All
 * methods are static and stateless apart from the entity-name constant.
 */
package kd.taxc.tccit.business.policy;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IseasonalPolicyInitFpblService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;

/**
  * 季度政策查询
**/
public class SeasonalPolicyService {

    public static final String SEASONAL_POLICY = "tccit_seasonal_policy";

    /**
     * Requires an exact match on all four keys; queryOne yields a single row or null.
     */
    public static DynamicObject getPolicy(Long orgid, Date startDate, Date endDate, String draftpurpose) {
        QFilter q3 = new QFilter("orgid", QCP.equals, orgid);
        QFilter q1 = new QFilter("startdate", QCP.equals, startDate);
        QFilter q2 = new QFilter("enddate", QCP.equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", QCP.equals, draftpurpose);
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,orgid.id,startdate,enddate,declaretype,yjprofitslogic,residenttype,levytype,checkcollectway,draftpurpose,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl", new QFilter[]{q1, q2, q3, draftpurposeFilter});
    }

    /**
     * Returns null when no quarterly return ends on queryEnd, or when it has no detail row for the
     * quarter; initSeasonalPolicy treats null as "no reported headcount".
     */
    private static BigDecimal getLastSeasonPersonNum(Long orgId,Date queryEnd,int monthOfDate){
        // 查询税款所属期止为 queryEnd 的季报
        QFilter org = new QFilter("org", QCP.equals, orgId);
        QFilter skssqz = new QFilter("skssqz", QCP.equals, queryEnd);
        QFilter type = new QFilter("type", QCP.in, Arrays.asList("qysdsjb","qysds_hdzs_jb"));
        // A return of either type in the list counts, and only its id is fetched to join the
        // detail table by sbbid.
        DynamicObject object = QueryServiceHelper.queryOne("tcvat_nsrxx", "id",new QFilter[]{skssqz ,org,type});
        if(object != null){
            String id = object.getString("id");
            QFilter sbbid = new QFilter("sbbid", QCP.equals, id );
            // 主表有记录时，按截止月份所在季度取明细表中的从业人数
            QFilter ewblxh = new QFilter("ewblxh", QCP.equals, getEwblxh(monthOfDate));
            DynamicObject personObject = QueryServiceHelper.queryOne("tccit_qysds_jdtbxx", "cyrs", new QFilter[]{sbbid,ewblxh});
            if(personObject != null){
                return personObject.getBigDecimal("cyrs");
            }
        }
        return null;
    }

    /**
     * Maps a quarter-end month to a detail row number: 3 gives "2", 6 gives "4", 9 gives "6" and
     * 12 gives "8". Any other month keeps the initial "2".
     */
    private static String getEwblxh(int monthOfDate){
        String ewblxh = "2";
        switch (monthOfDate){
            case 3:
                ewblxh = "2"; break;
            case 6:
                ewblxh = "4";
                break;
            case 9:
                ewblxh = "6";
                break;
            case 12:
                ewblxh = "8";
                break;
        }
        return ewblxh;
    }

    /**
     * Matches on end date only, without the start date, and unlike the four-key overload it
     * selects prepaytype and startdate, which initSeasonalPolicy reads from the returned row.
     */
    public static DynamicObject getPolicy(Long orgid, Date endDate, String draftpurpose) {
        QFilter q3 = new QFilter("orgid", QCP.equals, orgid);
        QFilter q2 = new QFilter("enddate", QCP.equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", QCP.equals, draftpurpose);
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,startdate,enddate,declaretype,prepaytype,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl", new QFilter[]{q2,q3,draftpurposeFilter});
    }
    /**
     * Finds a policy whose whole period lies inside startDate..endDate rather than one with the
     * exact dates.
     */
    public static DynamicObject getPolicyByDateRange(Long orgid, Date startDate, Date endDate, String draftpurpose) {
        QFilter q3 = new QFilter("orgid", QCP.equals, orgid);
        QFilter q1 = new QFilter("startdate", QCP.large_equals, startDate);
        QFilter q2 = new QFilter("enddate", QCP.less_equals, endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", QCP.equals, draftpurpose);
        return QueryServiceHelper.queryOne(SEASONAL_POLICY, "id,declaretype,illegal,sospersonnum,eospersonnum,eosassets,zjgftbl,czjzfpbl,qbfzjgftbl", new QFilter[]{q1,q2, q3, draftpurposeFilter});
    }

    /**
     * Steps run in order. The previous-quarter headcount is read before the policy so that a
     * positive reported figure wins. The policy's stored dates then drive the draft lookup, and
     * the end-of-quarter total falls back to the start figure.
     */
    public static InitSeasonalPolicyVo initSeasonalPolicy(Long orgId, Date startDate, Date endDate, String draftpurpose) {
        InitSeasonalPolicyVo initSeasonalPolicyVo = new InitSeasonalPolicyVo();
        DynamicObject object = OrgGroupService.loadTaxMainByOrgId(String.valueOf(orgId));
        //是否属于限制或禁止行业
        initSeasonalPolicyVo.setIllegal(object != null ? object.getBoolean("restrictbanindustry") : false);
        //征收方式 居民类型 核定类型
        if (object != null) {
            Optional<DynamicObject> optional = object.getDynamicObjectCollection("categoryentryentity").stream().filter(e -> "qysds".equals(e.getString("taxtype"))).findFirst();
            if (optional.isPresent()) {
                DynamicObject qysdsCard = optional.get();
                initSeasonalPolicyVo.setLevytype(qysdsCard.getString("levytype"));
                initSeasonalPolicyVo.setResidenttype(qysdsCard.getString("residenttype"));
                //核准类型
                initSeasonalPolicyVo.setCheckcollectway(qysdsCard.getString("approvedcollectionmethod"));
                initSeasonalPolicyVo.setTaxableincomerate(qysdsCard.getBigDecimal("taxableincometaxrate"));
            }
        }
        //预缴利润分配逻辑
        String yjprofitslogic = (String) SystemParamUtil.getAppParameter("tccit", "yjprofitslogic", orgId);
        // A blank or missing parameter falls back to "bnlje".
        initSeasonalPolicyVo.setYjprofitslogic(StringUtil.isBlank(yjprofitslogic) ? "bnlje" : yjprofitslogic);
        //本季度第一天
        Date currentSeasonalStart = DateUtils.getFirstDateOfSeason(startDate);
        //上季度的日期
        Date queryStart = DateUtils.addMonth(currentSeasonalStart, -3);

        //从上季度季报中获取从业人数
        Date queryEnd = DateUtils.trunc(DateUtils.getLastDateOfSeason(queryStart));
        BigDecimal lastSeasonPersonNum = getLastSeasonPersonNum(orgId,queryEnd,DateUtils.getMonthOfDate(queryEnd));

        // The previous quarter's policy is found by its end date alone, the same queryEnd used for
        // the return lookup.
        DynamicObject policy = getPolicy(orgId, queryEnd, draftpurpose);

        if (lastSeasonPersonNum != null) {
            // Scales the decimal to zero places first, because parseInt on a string with a
            // fraction such as "12.50" would throw.
            initSeasonalPolicyVo.setSospersonnum(Integer.parseInt(BigDecimalUtil.setScale(lastSeasonPersonNum, 0).toString()));
        }

        // 季报中没有从业人数时，取上季度政策中的季末从业人数
        if (lastSeasonPersonNum == null || lastSeasonPersonNum.compareTo(BigDecimal.ZERO) <= 0) {
            // Also runs when the return reported zero or a negative count, overwriting the value
            // set above; with no previous policy the figure becomes 0.
            initSeasonalPolicyVo.setSospersonnum(policy != null ? policy.getInt("eospersonnum") : 0);
        }

        // bill stays null when there is no previous policy, so the existing-draft flag then
        // depends only on whether a return headcount was found.
        DynamicObject bill = null;
        if (policy != null) {
            initSeasonalPolicyVo.setPrepaytype(policy.getString("prepaytype"));
            // The computed quarter dates are replaced with the policy's stored period, so the
            // draft search uses the exact dates the policy was saved with.
            queryStart = policy.getDate("startdate");
            queryEnd = policy.getDate("enddate");
            bill = StatusUtils.queryOne("draft_qysdsjb", String.valueOf(orgId), DateUtils.format(queryStart), DateUtils.format(queryEnd), draftpurpose);
        }
        //是否存在上季度草稿
        initSeasonalPolicyVo.setExistsPreviousDraft(((policy != null && bill != null) || lastSeasonPersonNum != null) ? Boolean.TRUE : Boolean.FALSE);
        DynamicObject eospersonnum = getEospersonnum(orgId, startDate, endDate);
        // A missing row or a zero total falls back to the start-of-quarter figure; e.g. a total of
        // 0 with sospersonnum 15 gives 15, while a total of 40 gives 40.
        int totaleospersonnum =  eospersonnum == null ? initSeasonalPolicyVo.getSospersonnum() : (eospersonnum.getInt("totaleospersonnum") == 0? initSeasonalPolicyVo.getSospersonnum() : eospersonnum.getInt("totaleospersonnum"));
        //季末从业人数取员工人数统计，没有时取季初从业人数
        initSeasonalPolicyVo.setEospersonnum(totaleospersonnum);
        return initSeasonalPolicyVo;
    }

    /**
     * Sums headcounts for every member of the active tax group that contains orgId. If the
     * organization is in no such group, it sums over the organization alone.
     */
    private static DynamicObject getEospersonnum(Long orgId, Date startDate, Date endDate) {
        DynamicObject orgGroup = getOrgGroup(orgId, startDate, endDate);
        DynamicObject eospersonnum = null;
        if (orgGroup != null) {
            DynamicObjectCollection orgrow = orgGroup.getDynamicObjectCollection("orgrow");
            // Collects the member organization ids from the loaded group's rows; this needs the
            // full object from getOrgGroup, not the id-only query row.
            List<Long> orgids = orgrow.stream().map(e -> e.getLong("orgid_id")).collect(Collectors.toList());
            eospersonnum = getEospersonnum(orgids,  endDate);
        } else {
            eospersonnum = getEospersonnum(Collections.singletonList(orgId), endDate);
        }
        return eospersonnum;
    }

    /**
     * Selects a group that lists orgId in its rows with declaration "2", has tax type qysds,
     * status "2" and billstatus "C", and is effective on startDate. It must also stay valid
     * through endDate, where a null invalid date means open-ended.
     */
    private static DynamicObject getOrgGroup(Long orgId, Date startDate, Date endDate) {
        QFilter orgFilter = new QFilter("orgrow.orgid", QCP.equals, orgId);
        QFilter taxTypeFilter = new QFilter("taxtype", QCP.equals, "qysds");
        QFilter effectDateFilter = new QFilter("effectdate", QCP.less_equals, startDate);
        QFilter invalidDateFilter = new QFilter("invaliddate", QCP.large_equals, endDate).or(new QFilter("invaliddate", QCP.is_null, null));
        QFilter statusFilter = new QFilter("status", QCP.equals, "2");
        QFilter declaretypeFilter = new QFilter("orgrow.declaration", QCP.equals, "2");
        QFilter billstatusFilter = new QFilter("billstatus", QCP.equals, "C");
        DynamicObject query = QueryServiceHelper.queryOne("tctb_org_group_latest", "id", new QFilter[]{orgFilter, taxTypeFilter, effectDateFilter, invalidDateFilter, statusFilter, declaretypeFilter,billstatusFilter});
        if (query == null) {
            return null;
        }
        MainEntityType type = EntityMetadataCache.getDataEntityType("tctb_org_group_latest");
        // The query fetched only the id, so the full record is loaded here to make the orgrow
        // entries available.
        DynamicObject[] ids = BusinessDataServiceHelper.load(new Long[]{query.getLong("id")}, type);
        if (ids.length>0) {
            return ids[0];
        }
        return null;
    }

    private static DynamicObject getEospersonnum(List<Long> orgids, Date endDate) {
        QFilter orgFilter = new QFilter("org", QCP.in, orgids);
        QFilter countDateFilter = new QFilter("countdate", QCP.equals, endDate);
        // Aggregates headcount across all listed organizations whose count date equals endDate
        // exactly; other dates in the quarter are not included.
        return QueryServiceHelper.queryOne("tdm_employee_count", "sum(headcount) as totaleospersonnum", new QFilter[]{orgFilter,countDateFilter});
    }
    
    /**
     * Takes string arguments and parses them here; a non-numeric orgid makes Long.parseLong throw.
     * Every row matching all four keys is deleted.
     */
    public static void delete(String orgid, String startDate, String endDate, String draftpurpose) {
        QFilter q1 = new QFilter("orgid", QCP.equals, Long.parseLong(orgid));
        QFilter q2 = new QFilter("startdate", QCP.equals, DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("enddate", QCP.equals, DateUtils.stringToDate(endDate));
        QFilter q4 = new QFilter("draftpurpose", QCP.equals, draftpurpose);
        DeleteServiceHelper.delete(SEASONAL_POLICY, new QFilter[]{q1, q2, q3, q4});
    }

    public static PluginProxy<IseasonalPolicyInitFpblService> getInitFpbl() {
        // The default implementation is passed with the interface and the extension-point key, so
        // callers go through the proxy rather than the default class directly.
        PluginProxy<IseasonalPolicyInitFpblService> pluginProxy = PluginProxy.create(new DefaultSeasonalPolicyInitFpblService(), IseasonalPolicyInitFpblService.class, "TCCIT_SEASONAL_INIT_FPBL");
        return pluginProxy;
    }
}
