/*
 * Selects which declaration sheet types in tpo_qysds_types apply to an organization's confirmed
 * policy. getFilters turns the policy into tag strings: organization kind, industry code, declare
 * type, high-tech and software status, and each enabled deduction or adjustment flag. getTypes ORs
 * a like condition for each tag with the always-shown rows, then narrows the result by type,
 * optional category, group sharing and period start. It returns id, title, number and parent for
 * each matching row, in the order given by orderBys.
 */
package kd.taxc.tccit.business.draft;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.tccit.business.apitude.ApitudeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.org.OrgWithFinanceService;

public class TypesProviderService {

    /**
     * Each name in these five lists is read as a boolean policy field, and a true field adds its
     * own name as a tag.
     */
    private static final String FIELDS_INCOME = "income1,income2,income3,income5,income6,income7,income8,income9";

    private static final String FIELDS_DEDUCT = "incomeother,deduct2,deduct3,deduct5,deduct6,deduct9,deduct10,deduct11,deduct12,deduct16,assetexpense";

    private static final String FIELDS_ASSET = "asset1,asset2,asset3";

    private static final String FIELDS_TSSX = "other1,income4,other2,deduct4,dksszbjtz,tssx1,spectz,other4";

    private static final String FIELDS_YHSX = "yhsx1,yhsx2,yhsx3,yhsx4,other5,yhsx5,taxcredit,other8";

    public static DynamicObjectCollection getTypes(DynamicObject policy, Object category, String type, String orderBys){

        Date startdate = policy.getDate("startdate");
        Date enddate = policy.getDate("enddate");
        String orgid = policy.getString("orgid.id");
        String declaretype = policy.getString("declaretype");
        // share decides whether the sheets A109000 and A109010 may appear; when it is false they
        // are excluded outright below.
        boolean share = OrgGroupService.orgGroupShare(declaretype, orgid, DateUtils.format(enddate, "yyyy-MM-dd"));
        List<String> filters = getFilters(policy);
        QFilter filter = null;
        // getFilters always returns at least the codeandname-!68 tag, so filter is non-null after
        // this loop.
        for(String f :filters){
            if(filter == null){
                filter = QFilter.like("filter",f);
            }else {
                filter = filter.or(QFilter.like("filter",f));
            }
        }

        //查询总分机构个别显示汇总纳税申报
        if(share){
            QFilter shareFilter = new QFilter("number","in", Lists.newArrayList("A109000","A109010"));
            if(filter == null){
                filter = shareFilter;
            }else {
                filter.or(shareFilter);
            }
        }

        // Rows tagged mustshow pass whatever tags the policy has, and each other entry in list is
        // ANDed with this condition.
        QFilter mustFilter = new QFilter("filter","=","mustshow");
        List<QFilter> list = new ArrayList<>();
        list.add(mustFilter.or(filter));
        QFilter typeFilter = new QFilter("type","=",type);
        list.add(typeFilter);
        if(!share){
            // 剔除申报表
            list.add(new QFilter("number","not in",Lists.newArrayList("A109000","A109010")));
        }
        if(category != null){
            QFilter categoryFilter= new QFilter("category","=",category);
            list.add(categoryFilter);
        }
        // For periods starting on or after 2024-01-01 the sheets A107040 and A107010 are dropped;
        // a null startdate keeps them.
        if(startdate != null && !startdate.before(DateUtils.stringToDate("2024-01-01"))){
            list.add(new QFilter("number","not in",Lists.newArrayList("A107040","A107010")));
        }
        return QueryServiceHelper.query("tpo_qysds_types", "id,title,number,parent", list.toArray(new QFilter[0]), orderBys);

    }

    /**
     * 根据政策确认信息生成类型过滤标识
     *
     * @param policy 政策确认信息
     * @return 过滤标识列表
     */
    private static List<String> getFilters(DynamicObject policy){
        List<String> filters = new ArrayList<>();
        //事业单位
        if (OrgWithFinanceService.isSydw(policy)){
            // The kind checks run in the order non-business unit, finance, general, and at most
            // one kind tag is added; an organization matching none gets no kind tag.
            filters.add("nonbizunit");
        } else if (OrgWithFinanceService.isFinance(policy)){
            filters.add("finance");
        //一般企业
        } else if (OrgWithFinanceService.isYbqy(policy)){
            filters.add("general");
        }

        // Added for every policy, which keeps the tag list non-empty.
        filters.add("codeandname-!68");

        // The industry record is loaded only when deduct6 is set, and a code number starting with
        // 68 adds codeandname-68. deduct6 is also in FIELDS_DEDUCT, so a true deduct6 adds its own
        // tag as well.
        if (policy.getBoolean("deduct6") && policy.getDynamicObject("codeandname") != null){
            DynamicObject codeandname = BusinessDataServiceHelper.loadSingle(policy.getDynamicObject("codeandname").getLong("id"), "tpo_tcvat_industrycode");
            String number = codeandname.getString("number");
            if (number != null && number.startsWith("68")){
                filters.add("codeandname-68");
            }
        }

        String declaretype = policy.getString("declaretype");
        // A null declaretype gives the tag declaretype-null through string concatenation.
        filters.add("declaretype-" + declaretype);

        DynamicObjectCollection apitudeentryentity = policy.getDynamicObjectCollection("apitudeentryentity");
        Boolean show = ApitudeService.show(apitudeentryentity, policy.getDate("startdate"), policy.getDate("enddate"));
        if (show){
            filters.add("high-tech");
        }

        // soft-ic comes from a non-blank softtype, or otherwise from a reduction summary for the
        // same org and exact period with one of the listed reduction items; it is added at most
        // once.
        if (StringUtils.isNotBlank(policy.getString("softtype"))){
            filters.add("soft-ic");
        }else {
            //软件企业
            QFilter orgFilter = new QFilter("orgid", "=", policy.getDynamicObject("orgid").getLong("id"));
            QFilter dateFilter = new QFilter("skssqq", "=", policy.getDate("startdate")).and(new QFilter("skssqz", "=", policy.getDate("enddate")));
            QFilter sheetFilter = new QFilter("reducename", "in", Lists.newArrayList(1119507313238005760L,1119510373058271232L,1119510373058271233L,1119522899774986240L));
            if (QueryServiceHelper.exists("tccit_getredu_sum", new QFilter[]{orgFilter, dateFilter,sheetFilter})){
                filters.add("soft-ic");
            }
        }

        if (policy.getBoolean("deduct1")){
            filters.add("deduct-1");
        }

        String fields = String.join(",", FIELDS_INCOME ,FIELDS_DEDUCT, FIELDS_ASSET, FIELDS_TSSX, FIELDS_YHSX);
        // Example: with income1 and yhsx2 true and every other listed field false, only income1
        // and yhsx2 are added here.
        for (String field : fields.split(",")){
            if (policy.getBoolean(field)){
                filters.add(field);
            }
        }
        return filters;
    }
}
