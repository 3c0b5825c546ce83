/*
 * Builds one row per branch organization for the annual corporate income tax filing, but only when
 * an annual draft return exists for the org and period. It gathers branch records from the
 * period's quarterly reports and marks the branches that appear in a report ending on the period
 * end. It takes revenue, wages, total assets and allocation ratio from the branch summary draft,
 * or from the current quarterly draft's entries when that summary is empty. A deduction ratio is
 * read from other-deduction records, matched by the branch's social credit code and the year of
 * the start date.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

/**
 * 企业所得税年报分支机构动态行取数
 */
public class QysdsnbfzjgFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static Log logger = LogFactory.getLog(QysdsnbfzjgFetchDataPlugin.class);
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        // Stays empty and is returned as is when no annual draft exists.
        List<Map<String,Object>> maps = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        //年度草稿申报表
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter startDateFilter = new QFilter("startdate", "=", startDate);
        QFilter endDateFilter = new QFilter("enddate", "=", endDate);
        //是否存在年度草稿申报表
        boolean isExistDraft = QueryServiceHelper.exists("tccit_year_dg_bill", new QFilter[]{orgFilter,startDateFilter,endDateFilter});
        logger.info("QysdsnbfzjgFetchDataPlugin isExistDraft："+isExistDraft);
        if(isExistDraft){
            QFilter skssqqFilter = new QFilter("skssqq", ">=", startDate);
            QFilter skssqzFilter = new QFilter("skssqz", "<=", endDate);
            // Takes every report of the org whose tax period lies inside the requested period, so
            // it covers each quarter of the year.
            DynamicObjectCollection yjSbbs = QueryServiceHelper.query("tccit_query_report", "id,skssqz", new QFilter[]{orgFilter,skssqqFilter,skssqzFilter});
            //四季度申报表ID
            List<Long> fourthSeasonIds = yjSbbs.stream().filter(a -> a.getDate("skssqz").compareTo(endDate) == 0).map(a -> a.getLong("id")).collect(Collectors.toList());
            //分支机构信息
            DynamicObject[] fzjgxxs = BusinessDataServiceHelper.load("tccit_qysds_fzjgxx_dyn", "id,sbbid,fzjgnsrsbh,fzjgmc",
                    new QFilter[]{new QFilter("sbbid", "in", yjSbbs.stream().map(e -> String.valueOf(e.getLong("id"))).toArray()).and(new QFilter("ewblxh", "!=", "count"))});
            // One group per taxpayer id and name pair, so a branch listed in several quarters
            // yields a single output row.
            Map<String, List<DynamicObject>> groupByMaps = Arrays.stream(fzjgxxs).collect(Collectors.groupingBy(s -> s.getString("fzjgnsrsbh") + "_" + s.getString("fzjgmc")));
            //四季度分支机构纳税人识别号
            List<String> fourthSeasonFzjgnsrsbhs = Arrays.stream(fzjgxxs).filter(a -> fourthSeasonIds.contains(Long.parseLong(a.getString("sbbid")))).map(a -> a.getString("fzjgnsrsbh")).collect(Collectors.toList());
            logger.info("groupByMaps "+groupByMaps.size());
            //填报汇总信息（草稿）
            QFilter draftOrgFilter = new QFilter("orgid", "=", Long.valueOf(orgId));
            QFilter draftSkssqqFilter = new QFilter("skssqq", "=", startDate);
            QFilter draftSkssqzFilter = new QFilter("skssqz", "=", endDate);
            DynamicObjectCollection draftObject = QueryServiceHelper.query("tccit_seft_fzjg_summary", "id,entryentity.tyshxydm as tyshxydm,entryentity.fzjgmc as fzjgmc,entryentity.yysr as yysr,entryentity.zgxc as zgxc," +
                "entryentity.zcze as zcze,entryentity.fpbl as fpbl", new QFilter[]{draftOrgFilter,draftSkssqqFilter,draftSkssqzFilter});
            // Drafts without a credit code are dropped; the key uses the same "code_name" form as
            // the branch groups, so the two can be matched.
            Map<String, List<DynamicObject>> draftMaps = draftObject.stream().filter(s->s.getString("tyshxydm") != null).collect(Collectors.groupingBy(s -> s.getString("tyshxydm") + "_" + s.getString("fzjgmc")));
            //当前季度是否有草稿分支机构信息, 获取季度草稿
            if(draftMaps.isEmpty()){
                // Falls back to the current quarterly draft only when the summary gives no usable
                // rows.
                String currentDraftSbbid = getCurrentDraftSbbid(orgId, DateUtils.format(startDate), DateUtils.format(endDate));
                // If no quarterly draft is found, the helper returns "0", and that value becomes
                // the sbbid filter.
                draftObject = QueryServiceHelper.query("tccit_seft_fzjg_entry", "id,tyshxydm ,fzjgmc ,yysr,zgxc,zcze,fpbl", new QFilter[]{new QFilter("sbbid","=",currentDraftSbbid)});
                draftMaps = draftObject.stream().filter(s->s.getString("tyshxydm") != null).collect(Collectors.groupingBy(s -> s.getString("tyshxydm") + "_" + s.getString("fzjgmc")));
            }
            //其他事项分摊明细
            QFilter accountFilter = new QFilter("entryentity.project.number", "=","500");
            // Loads only deduction entries whose project number is "500", across all orgs and
            // years.
            DynamicObjectCollection accountObject = QueryServiceHelper.query("tccit_other_deductions", "" +
                    "id,org.id,org.number,year,entryentity.project as project,entryentity.jmbl as jmbl", new QFilter[]{accountFilter});
            //批量组织信息
            TaxResult<List<DynamicObject>> taxResult = TaxcOrgDataServiceHelper.queryTaxcOrgByOrgNum(accountObject.stream().map(a->a.getString("org.number")).collect(Collectors.toList()));
            // Maps org id to unified social credit code; on a duplicate org id the first code is
            // kept.
            Map<Long, String> taxresultMap = taxResult.getData().stream().collect(Collectors.toMap(d -> d.getLong("org.id"), d -> d.getString("unifiedsocialcode"), (k, v) -> k));

            // The key is "creditcode_yyyy"; an org missing from the lookup gets "null" as its code
            // part.
            Map<String, List<DynamicObject>> accountMaps = accountObject.stream().collect(Collectors.groupingBy(s -> taxresultMap.get(s.getLong("org.id"))+ "_" + DateUtils.format(s.getDate("year"),"yyyy") ));
            // Only the start date's year is used when matching the deduction records.
            String year = DateUtils.format(startDate, "yyyy");
            for(Map.Entry<String, List<DynamicObject>> map:groupByMaps.entrySet()){
                Map<String,Object> sbbMap = new HashMap<>();
                String fzjgnsrsbh = map.getValue().get(0).getString("fzjgnsrsbh");
                // Built from the group's first record, so it equals the map key that draftMaps
                // uses.
                String key =  map.getValue().get(0).getString("fzjgnsrsbh")+"_"+ map.getValue().get(0).getString("fzjgmc");
                sbbMap.put("tccit_seft_fzjg_summary#tyshxydm",fzjgnsrsbh);
                sbbMap.put("tccit_seft_fzjg_summary#fzjgmc",map.getValue().get(0).getString("fzjgmc"));
                // "1" when the branch taxpayer id appears in a fourth-quarter report, otherwise
                // "0".
                sbbMap.put("tccit_qysds_a109010_dyn#status",fourthSeasonFzjgnsrsbhs.contains(fzjgnsrsbh) ? "1" : "0");
                // Each draft amount is taken from the first row of the matching draft group, or
                // zero when the branch has no draft row.
                sbbMap.put("tccit_seft_fzjg_summary#yysr",draftMaps.get(key) !=null ? draftMaps.get(key).get(0).getBigDecimal("yysr") : BigDecimal.ZERO);
                sbbMap.put("tccit_seft_fzjg_summary#zgxc",draftMaps.get(key) !=null ? draftMaps.get(key).get(0).getBigDecimal("zgxc") : BigDecimal.ZERO);
                sbbMap.put("tccit_seft_fzjg_summary#zcze",draftMaps.get(key) !=null ? draftMaps.get(key).get(0).getBigDecimal("zcze") : BigDecimal.ZERO);
                sbbMap.put("tccit_qysds_a109010_dyn#fpbl",draftMaps.get(key) !=null ? draftMaps.get(key).get(0).getBigDecimal("fpbl") : BigDecimal.ZERO);
                // Matched by the branch's taxpayer id and the year; for example, a branch with
                // code X and a start date in year Y reads jmbl from the first record under key
                // "X_Y".
                sbbMap.put("tccit_qysds_a109010_dyn#xsmzdfyhfd",accountMaps.get(fzjgnsrsbh+"_"+year) !=null ? accountMaps.get(fzjgnsrsbh+"_"+year).get(0).getBigDecimal("jmbl") : BigDecimal.ZERO);
                maps.add(sbbMap);
            }
        }

        return maps;
    }

    /**
     * 获取当前季度草稿
     */
    private String getCurrentDraftSbbid(String orgId, String startDate, String endDate) {
        // Looks up the draft_qysdsnb draft of the org whose period matches the formatted start and
        // end dates.
        DynamicObject sbb = YbnsrService.queryYbnsr(orgId,
            "draft_qysdsnb", startDate, endDate, 0, null);
        if (sbb != null) {
            return sbb.getString("id");
        }
        return "0";
    }
}
