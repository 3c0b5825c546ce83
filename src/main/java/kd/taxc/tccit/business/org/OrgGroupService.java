/*
 * Static helpers that answer questions about an organization's place in a summary-taxpaying group,
 * using the latest organization-group table, the tax main registration and the permission service.
 * Most methods build QFilter conditions on tax type, status and often bill status, add a
 * date-validity filter for the period end, and run one query against tctb_org_group_latest. Some
 * methods build on others: getQysdsCard uses loadTaxMainByOrgId, getRegisteraddressId starts from
 * queryzjgOrgIdForAggregator and then reads tax office and administrative division records, and
 * orgGroupShare reuses getOrgGroupDynamicObjects. The class keeps no state, so calls need no
 * particular order.
 */
package kd.taxc.tccit.business.org;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;

public class OrgGroupService {


    /**
     * 公共方法
     * 增加分支机构存在判断，是否为分支机构的本级
     * @param subOrgId
     * @return
     */
    public static Boolean exists(Long subOrgId, Date endDate){
        // Matches rows where the given organization itself appears in a group, with a level other
        // than 1, under the fixed tax type and status. Any matching row makes the result true, so
        // the selected fields are never read.
        QFilter orgFilter = new QFilter("orgrow.orgid","=",subOrgId);
        QFilter taxtypeFilter = new QFilter("taxtype","=","qysds");
        QFilter statusFilter = new QFilter("status","=","2");
        QFilter levelFilter = new QFilter("orgrow.level","!=",1);//下级

        DynamicObject object = QueryServiceHelper.queryOne("tctb_org_group_latest", "effectdate,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.parentid as parentid,orgrow.orgname as orgname",
                new QFilter[]{taxtypeFilter,orgFilter,statusFilter,levelFilter,OrgUtils.getQFilter(endDate)});
        return object !=null;
    }

    public static Boolean exists(String orgNumber, Date endDate) {
        // Resolves the number to an id and treats 0 as not found, returning false without querying
        // the group table; otherwise it delegates to the id overload.
        Long orgId = (Long) TaxcOrgDataServiceHelper.queryTaxcOrgIdByOrgNum(orgNumber).getData();
        if (orgId == 0) return Boolean.FALSE;
        return exists(orgId, endDate);
    }

    /**
     * 取组织组招表明细
     * @param orgid 汇总纳税企业
     * @param taxtype 税种
     * @param status 状态
     * @return
     */
    public static DynamicObjectCollection getOrgGroupDynamicObjects(String orgid,String skssqz,String taxtype,String status){
        // Filters on the collecting organization, so the result holds every member row of that
        // group, ordered by orgrow.seq. skssqz is parsed to a date and used only for the validity
        // filter.
        QFilter orgFilter = new QFilter("orgrow.collectorg","=",orgid);
        QFilter taxtypeFilter = new QFilter("taxtype","=",taxtype);
        QFilter statusFilter = new QFilter("status","=",status);
        QFilter billstatusFilter = new QFilter("billstatus","=","C");
        return QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share," +
                "orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx,orgrow.levelname as levelname,participation", new QFilter[]{taxtypeFilter,orgFilter,statusFilter,billstatusFilter,OrgUtils.getQFilter(DateUtils.stringToDate(skssqz))},"orgrow.seq asc");
    }

    /**
     * 取组织组招表明细
     * @param orgid 汇总纳税企业
     * @param taxtype 税种
     * @param status 状态
     * @return
     */
    public static DynamicObjectCollection getOrgGroup(String orgid, String enddate, String taxtype, String status){
        // Unlike getOrgGroupDynamicObjects, this matches the organization's own row (orgrow.orgid)
        // rather than the collecting organization, and applies no ordering. orgid must be numeric
        // or Long.valueOf throws NumberFormatException.
        QFilter orgFilter = new QFilter("orgrow.orgid","=",Long.valueOf(orgid));
        QFilter taxtypeFilter = new QFilter("taxtype","=",taxtype);
        QFilter statusFilter = new QFilter("status","=",status);
        QFilter billstatusFilter = new QFilter("billstatus","=","C");
        return QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid,orgrow.shareid as share," +
                "orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter,orgFilter,statusFilter,billstatusFilter,
                OrgUtils.getQFilter(DateUtils.stringToDate(enddate))});
    }


    /**
     * 根据组织id查找税务信息登记表
     * @param orgId
     * @return
     */
    public static DynamicObject loadTaxMainByOrgId(String orgId){
        // Wraps the single id in a list for the batch lookup and returns the first record, or null
        // when nothing comes back. orgId must parse as a long.
        List<DynamicObject> data = (List<DynamicObject>) TaxcMainDataServiceHelper.queryTaxcMainQysdsByOrgIds(Collections.singletonList(Long.parseLong(orgId))).getData();
        if (EmptyCheckUtils.isNotEmpty(data)) {
            return data.get(0);
        }
        return null;
    }

    /**
     * 根据组织id获取其组织集团存在的orgId(此orgId可以为汇总纳税企业也可以为分支机构)
     * @param orgid
     * @return
     */
    public static List<Long> getOrgIds(Long orgid, Date startDate, Date endDate){
        // When no group rows exist for the collecting org, the result falls back to a one-element
        // list holding orgid itself, which may be null. Callers therefore always get at least one
        // entry. startDate is never used in the query.
        List<Long> result = new ArrayList<>();

        // A null orgid becomes the string "0" in the filter, so the query still runs instead of
        // failing on null.
        QFilter orgFilter = new QFilter("orgrow.collectorg","=",orgid != null ? orgid.toString() : "0");
        QFilter taxtypeFilter = new QFilter("taxtype","=","qysds");
        QFilter statusFilter = new QFilter("status","=","2");
        DynamicObjectCollection objects = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.id,orgrow.pid,orgrow.orgid as orgid,orgrow.shareid as share,orgrow.declaration as declare,orgrow.kdqjyqylx as kdqjyqylx", new QFilter[]{taxtypeFilter,orgFilter,statusFilter,OrgUtils.getQFilter(endDate)});
        if (CollectionUtils.isEmpty(objects)) {
            result.add(orgid);
        }else {
            // Each group row contributes its orgid with no de-duplication, so an org listed on
            // several rows appears several times.
            result = objects.stream().map(s -> s.getLong("orgid")).collect(Collectors.toList());
        }
        return result;
    }



    /**
     * 企业查询分支机构明细
     * @param type 企业所得税
     * @param orgid 组织ID
     * @return
     */
    public static DynamicObjectCollection queryOrgGroupDetailForCollectedOrg(String type,String orgid,String enddate){
        String fields="orgrow.orgid as orgid, orgrow.declaration as declaration,orgrow.levelname as levelname";

        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter typeFilter = new QFilter("taxtype", "=", type);
        QFilter collectorgFilter = new QFilter("orgrow.collectorg", "=", orgid);
        QFilter declarationFilter = new QFilter("orgrow.declaration", "=", "3");//分支机构
        QFilter shareidFilter = new QFilter("orgrow.shareid", "=", true);

        // Builds the validity window by hand instead of calling OrgUtils. A row counts when its
        // effect date is on or before the last day of enddate's month, and its invalid date is on
        // or after that day or is empty. For an end date in mid-month, both comparisons use that
        // month's last day.
        QFilter q = new QFilter("effectdate", "<=", DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and("invaliddate",">=",DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate)));
        q = q.or(new QFilter("effectdate", "<=", DateUtils.getLastDateOfMonth1(DateUtils.stringToDate(enddate))).and(QFilter.isNull("invaliddate")));

        QFilter[] filters = {statusFilter, typeFilter, collectorgFilter, declarationFilter, shareidFilter, q};

        // Sorted by declaration ascending. Because the declaration filter fixes a single value,
        // the order among the returned rows is left to the database.
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest", fields, filters, "orgrow.declaration asc");
        return collection;
    }

    /**
     * 获取税种认定的课征类型，如果不存在默认传的是”czzs“
     * @param orgId
     * @return
     */
    public static String getLevyType(Long orgId) {
        // Reads the levy type from the tax main record whose category entry has the matching tax
        // type. When no record matches, the literal fallback below is returned instead of null.
        QFilter q1 = new QFilter("categoryentryentity.taxtype", "=", "qysds");
        QFilter q2 = new QFilter("orgid", "=", orgId);
        DynamicObject object = QueryServiceHelper.queryOne(TaxcMainConstant.ENTITYNAME, "categoryentryentity.levytype as levytype", new QFilter[]{q1, q2});
        if (object != null) {
            return object.getString("levytype");
        }
        return "czzs";
    }

    /**
     * 判断组织是否是分支机构
     * @return
     */
    public static boolean isFzjg(Long orgid, Date endDate ){
        // An existence-only check: true when the org has a declaration "3" row in a group with
        // status "2" and bill status "C" that is valid at endDate.
        return QueryServiceHelper.exists("tctb_org_group_latest", new QFilter[]{new QFilter("orgrow.orgid","=",orgid),
                new QFilter("orgrow.declaration","=","3"),new QFilter("taxtype","=","qysds"),
                new QFilter("status","=","2"),new QFilter("billstatus","=","C"),OrgUtils.getQFilter(endDate)});
    }


    /**
     * 是否是汇总纳税企业的总机构的本级
     * @param orgid
     * @param skssqz
     * @return
     */
    public static boolean isZjg(String orgid,String skssqz){
        // Classification is delegated to DeclareCompanyTypeService. Only the three listed codes
        // give true; any other value, including null, gives false.
        String declareCompanyType = DeclareCompanyTypeService.getDeclareCompanyType(orgid, skssqz);
        if(Arrays.asList("210", "220", "230").contains(declareCompanyType)){
            return true;
        }
        return false;
    }

    /**
     * 根据orgid查找企业所得税卡片
     * @param orgId
     * @return
     */
    public static DynamicObject getQysdsCard(String orgId) {
        DynamicObject object = loadTaxMainByOrgId(orgId);
        if (object != null) {
            // Scans the registration's tax categories and returns the first entry whose tax type
            // is "qysds". It returns null when either the registration or such an entry is
            // missing.
            return object.getDynamicObjectCollection("categoryentryentity").stream().filter(a -> "qysds".equals(a.getString("taxtype"))).findFirst().orElseGet(() -> null);

        }
        return null;
    }

    /**
     * 查询企业所得税的总机构
     * @param type
     * @param orgid
     * @return
     */
    public static String queryzjgOrgIdForAggregator(String type,String shareid,String orgid, Date startdate, Date enddate){
        // startdate is never used; only enddate feeds the validity filter.
        QFilter statusFilter=new QFilter("status","=","2");
        QFilter typeFilter=new QFilter("taxtype","=",type);
        QFilter shareFilter=new QFilter("orgrow.shareid","=",shareid);
        QFilter ziorgidFilter=new QFilter("orgrow.orgid","=",Long.parseLong(orgid));
        QFilter billstatusFilter = new QFilter("billstatus","=","C");
        QFilter[] filters={statusFilter,billstatusFilter,typeFilter,shareFilter,ziorgidFilter ,OrgUtils.getQFilter(enddate)};

        // Takes the collecting organization from the first row returned. The filter pins orgid to
        // one value, so when several rows match, the ordering by orgid does not decide which row
        // comes first.
        DynamicObjectCollection object=QueryServiceHelper.query("tctb_org_group_latest", "orgrow.collectorg as collectorg", filters, "orgrow.orgid");
        if( null!=object && object.size()>0){
            return object.get(0).getString("collectorg");
        }else{
            return null;
        }
    }

    /**
     * 分配分录，所有组织权限查询
     * @param appId
     * @param entityId
     * @param permItemId
     * @return
     */
    public static List<Long> getAllPermOrgs(String appId,String entityId,String permItemId){
        // Asks the permission service for the current user's organizations. A failed result and
        // empty data both yield a new empty list, so callers never receive null from this method.
        TaxResult<List<Long>> permOrgs = PermDataServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        if(permOrgs.isSuccess() && !ObjectUtils.isEmpty(permOrgs.getData())){
            return permOrgs.getData();
        }
        return new ArrayList<>();
    }

    /**
     * 获取企业对应的归属地信息
     * @param orgId 企业id
     * @param startdate 起
     * @param enddate 止
     * @return
     */
    public static String getRegisteraddressId(String orgId,String startdate, String enddate) {
        // Finds the head organization of this org's group, with share flag "1", for qysds. When
        // none is found or the tax main lookup fails, the method falls through and returns "0".
        String zjgOrgId = queryzjgOrgIdForAggregator("qysds", "1", orgId, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate));
        if (EmptyCheckUtils.isNotEmpty(zjgOrgId)) {
            TaxResult<DynamicObject> taxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(zjgOrgId));
            if (taxResult.isSuccess()) {
                DynamicObject taxoffice = taxResult.getData().getDynamicObject("taxoffice");
                // A registration without a tax office also yields "0".
                if (taxoffice == null) {
                    return "0";
                }
                // The tax authority record points to an administrative division. That division's
                // long number is dot-separated, with the root first.
                DynamicObject object = BusinessDataServiceHelper.loadSingle("bastax_taxorgan", "taxorganaddress", new QFilter[]{new QFilter("id", "=", taxoffice.get("id"))});
                long registeraddressId = object.getLong("taxorganaddress");
                //按行政区划长编码取指定的二级区划，否则取根级区划
                DynamicObject admindivision = BusinessDataServiceHelper.loadSingle(registeraddressId, "bd_admindivision");
                String longnumber = admindivision.getString("longnumber");
                // The dot is escaped because split takes a regex. For a long number such as
                // root.second.third, split[0] is the root number and split[1] the second-level
                // number.
                String[] split = longnumber.split("\\.");
                String rootNumber = split[0];
                String level2Number = null;
                if (split.length > 1) {
                    level2Number = split[1];
                    DynamicObject level2 = QueryServiceHelper.queryOne("bd_admindivision", "id,number,name,simplespell", new QFilter[]{new QFilter("number", "=", level2Number)});
                    if (level2 != null) {
                        // The second-level id is returned only when its number is in this fixed
                        // list. Otherwise, or when there is no second level, control falls through
                        // to the root division's id.
                        if (Lists.newArrayList("00407","002232","002530","003547","00194").contains(level2.getString("number"))){
                            return level2.getString("id");
                        }
                    }
                }
                DynamicObject root = QueryServiceHelper.queryOne("bd_admindivision", "id", new QFilter[]{new QFilter("number", "=", rootNumber)});
                return root.getString("id");
            }
        }
        return "0";
    }

    /**
     * 组织集团是否分配
     * @param declaretype
     * @param orgId
     * @param enddate
     * @return
     */
    public static boolean orgGroupShare(String declaretype, String orgId, String enddate) {
        // Stays false unless declaretype is one of the three listed codes and the group led by
        // orgId has rows. In that case the share flag comes from the row where orgId is itself the
        // member.
        boolean isShare = false;
        // enddate is passed as the skssqz argument, which getOrgGroupDynamicObjects parses as the
        // validity date.
        DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgId,enddate,"qysds","2");
        if(Arrays.asList("210", "220", "230").contains(declaretype) && !org.apache.commons.collections.CollectionUtils.isEmpty(orgGroupObjects)){
            // Compares the row's orgid as a string with orgId, so the strings must match exactly;
            // for example, a leading zero in orgId would find no row and leave isShare false.
            DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgId)).findFirst().orElse(null);
            if (object != null) {
                isShare = object.getBoolean("share");
            }
        }
        return isShare;
    }
}
