/*
 * Queries working-paper header records for one organisation, template type and period range, and
 * checks whether a new working paper would clash with records already stored. query picks the
 * entity and column list from the purpose and gets its filters from buildRangeQFilters.
 * hasIntersection runs query and then tests the rows with isSamePeriod and isSameLevyType; if they
 * clash it fails with their bill numbers. queryJtd and deleteJtd work on itp_proviston_taxes
 * bills, linked by their entitynumber holding a bill number.
 */
package kd.taxc.tccit.business.draft;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 底稿主体表
 */
public class DraftMainService {
    /**
     * Entity read for every purpose except "sjjt".
     */
    public static final String ENTITY = "tctb_draft_main";
    /**
     * Entity read only when the purpose is exactly "sjjt".
     */
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";

    /**
     * 查询
     *
     * @param templatetype 模板类型
     * @param orgid 纳税组织
     * @param startdate 开始日期
     * @param enddate 结束日期
     * @param draftpurpose 底稿用途
     */
    public static DynamicObjectCollection query(String templatetype, String orgid, String startdate, String enddate, String draftpurpose) {
        // The "sjjt" entity stores its period in skssqq/skssqz and its document number in
        // businessdocno. The aliases give them the same names as the default entity, so
        // isSamePeriod and callers read startdate, enddate and jtnumber either way.
        if ("sjjt".equals(draftpurpose)){
            List<QFilter> list = buildRangeQFilters(templatetype, orgid, startdate, enddate,draftpurpose);
           return QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD,"id,billno,status,type,skssqq as startdate,skssqz as enddate,billstatus,businessdocno as jtnumber", list.toArray(new QFilter[0]));
        }
        // Any other purpose, including null or empty, reads ENTITY; buildRangeQFilters then
        // matches such rows on "nssb".
        List<QFilter> list = buildRangeQFilters(templatetype, orgid, startdate, enddate, draftpurpose);
        return QueryServiceHelper.query(ENTITY,
                "id,billno,status,type,startdate,enddate,billstatus,jtnumber", list.toArray(new QFilter[0]));
    }

    /**
     * 构建过滤条件
     * @param templatetype 模板类型
     * @param orgid 纳税组织
     * @param startdate 开始日期
     * @param enddate 结束日期
     * @param draftpurpose 底稿用途
     */
    private static List<QFilter> buildRangeQFilters(String templatetype, String orgid, String startdate, String enddate,String draftpurpose) {
        //底稿用途为空时按纳税申报处理
        String draftpurposePros = StringUtils.isEmpty(draftpurpose)? "nssb": draftpurpose;
        // Filters that select rows of the right template, organisation and purpose whose period
        // overlaps the requested range.
        List<QFilter> list = new ArrayList<>();
        list.add(new QFilter("templatetype", "=", templatetype));
        //开始日期<=模板期间结束日期，结束日期>=模板期间开始日期
        if ("sjjt".equals(draftpurpose)){
            // Two ranges overlap when the stored one starts on or before the requested end and
            // ends on or after the requested start. A request for April to June therefore matches
            // a stored full year but not a stored January to March.
            list.add(new QFilter("skssqq", "<=", DateUtils.stringToDate(enddate)));
            list.add(new QFilter("skssqz", ">=", DateUtils.stringToDate(startdate)));
        }else {
            list.add(new QFilter("startdate", "<=", DateUtils.stringToDate(enddate)));
            list.add(new QFilter("enddate", ">=", DateUtils.stringToDate(startdate)));
        }
        // A blank orgid becomes 0, so the filter still runs against org 0 instead of being
        // dropped. A non-numeric orgid throws NumberFormatException.
        list.add(new QFilter("org", "=", Long.parseLong(StringUtil.isNotBlank(orgid) ? orgid : "0")));
        // The purpose filter uses the defaulted value, while the date-column choice above tests
        // the raw argument.
        list.add(new QFilter("draftpurpose", "=", draftpurposePros));
        return list;
    }

    /**
     * 判断汇总底稿和独立生产经营部门配置中的征管类型是否一致
     *
     * @param query
     * @param levyType
     */
    public static boolean isSameLevyType(DynamicObjectCollection query, String levyType) {
        // Maps each row's type to a levy code: WP11 becomes czzs and WP13 becomes hdzs. The result
        // is true if any row maps to levyType, and false for an empty collection.
        List<String> collect = query.stream().map(s -> {
            if ("WP11".equals(s.getString("type"))) {
                return "czzs";
            } else if ("WP13".equals(s.getString("type"))) {
                return "hdzs";
            } else {
                return "";
            }
        }).collect(Collectors.toList());
        return collect.contains(levyType);
    }

    /**
     * 判断当前选择期间与已有底稿所选择的期间是否一致
     *
     * @param query
     * @param startDate
     * @param endDate
     */
    public static boolean isSamePeriod(DynamicObjectCollection query, Date startDate, Date endDate) {
        // A period is keyed as formatted start plus formatted end. The result is true only if some
        // row has exactly the same start and end, not merely an overlapping range.
        String target = DateUtils.format(startDate) + DateUtils.format(endDate);
        List<String> collect = query.stream().map(s -> DateUtils.format(s.getDate("startdate")) + DateUtils.format(s.getDate("enddate"))).collect(Collectors.toList());
        return collect.contains(target);
    }

    /**
     * 判断是否存在日期范围相交的底稿
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param draftpurpose
     */
    public static DataResultVo hasIntersection(String orgId, String startDate, String endDate, String draftpurpose) {
        DataResultVo dataResultVo = DataResultVo.ok();
        // The template type is fixed here, so only this kind of working paper is checked.
        DynamicObjectCollection query = query("draft_qysdsjb", orgId, startDate, endDate,draftpurpose);
        // Unlike buildRangeQFilters, this parse has no blank default, so orgId must be numeric.
        String levyType = OrgGroupService.getLevyType(Long.parseLong(orgId));
        // The request clashes when overlapping rows exist and either none of them has the
        // identical period or none of them has the organisation's levy type. A stored row with the
        // same period and a matching levy type lets the request through; a row for a wider
        // overlapping range blocks it.
        Boolean hasIntersection = CollectionUtils.isNotEmpty(query) && (!isSamePeriod(query, DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate))||!isSameLevyType(query, levyType));
        if (hasIntersection) {
            // The message lists every overlapping bill number, comma-joined, not only the
            // mismatching ones.
            String billnos = query.stream().map(s -> s.getString("billno")).collect(Collectors.joining(","));
            String msg = String.format(ResManager.loadKDString("当前属期已经存在底稿“%s”，请先删除已有的底稿再新增。", "DraftMainService_0", "taxc-tccit"), billnos);
            return DataResultVo.fail(msg);
        }
        return dataResultVo;
    }

    /**
     * 查询所得税计提单
     * @param entitynumber 底稿编号
     */
    public static DynamicObject queryJtd(String entitynumber) {
        QFilter billNoQ = new QFilter("entitynumber", "=", entitynumber);
        // Looks up one provision bill by its entitynumber; the result is null-checked by callers,
        // not here.
        DynamicObject jtdCollection = QueryServiceHelper.queryOne("itp_proviston_taxes", "billno,billstatus,entitynumber",  new QFilter[]{billNoQ});
        return jtdCollection;
    }

    /**
     * 删除对应的集团的所得税计提单
     * @param dynamicObject
     */
    public static void deleteJtd(DynamicObject dynamicObject) {
        // The argument must carry the id of a tccit_sjjt_list record and its billno. That record's
        // link flag and document number are cleared and saved before its provision bills are
        // deleted.
        DynamicObject jtdObject = BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), "tccit_sjjt_list");
        jtdObject.set("generatebusinessdoc", false);
        jtdObject.set("businessdocno", "");
        SaveServiceHelper.save(new DynamicObject[]{jtdObject});
        QFilter billNoQ = new QFilter("entitynumber", "=", dynamicObject.getString("billno"));
        // Deletes every provision bill whose entitynumber equals the record's bill number.
        DeleteServiceHelper.delete("itp_proviston_taxes",new QFilter[]{billNoQ});
    }
}
