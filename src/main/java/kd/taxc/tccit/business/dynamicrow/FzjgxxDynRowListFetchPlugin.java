/*
 * Builds the branch-information rows for a head organisation's enterprise income tax return for
 * one period, as maps keyed by the dynno prefix plus a field name. Branches declared earlier in
 * the same year but absent from the current apportion summary become dropped rows carrying their
 * cumulative prior apportioned tax. Branches in the summary get the draft pool (item 33 minus 34,
 * and minus 36(2) and 37(2) when not participating) less the dropped total, times their rate.
 * After rounding, the largest current row absorbs the difference so all rows sum to the pool.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.draft.SeasonalCalcSummaryPageService;

/**
 * 分支机构信息
 */
public class FzjgxxDynRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Supplies the branch relief rate record read in buildMap.
     */
    private final SeasonalCalcSummaryPageService seasonalCalcSummaryPageService=new SeasonalCalcSummaryPageService();
    /**
     * Prefix for every key in the returned row maps; history maps from getZjgxxDynList use bare
     * keys instead.
     */
    private String dynno = "tccit_qysds_fzjgxx_dyn#1#";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        List<DynamicObject> logoutList = new ArrayList<>(16);
        //按申报表查询上次申报本次不申报,获取本次汇总分摊表中的分支机构
        List<DynamicObject> nsrsbhList = getPreSbb(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        // Current-period apportion rows; each becomes an active branch row, and its taxorg feeds
        // the participation check.
        DynamicObjectCollection apportionList = getSummary(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        // A prior branch counts as dropped only when its taxpayer id matches no unifiedsocialcode
        // in the current summary; a branch with several non-matching prior rows is added once per
        // row.
        for (DynamicObject dynamicObject : nsrsbhList) {
            boolean flag = false;
            for (DynamicObject apportion : apportionList) {
                if (dynamicObject.getString("fzjgnsrsbh").equals((apportion.getString("unifiedsocialcode")))) {
                    flag = true;
                    break;
                }
            }
            if (!flag) {
                logoutList.add(dynamicObject);
            }
        }
        //是否成本中心
        List<Long> orgList = new ArrayList<>(16);
        apportionList.stream().forEach(e -> {
            orgList.add(e.getLong("taxorg"));
        });
        // Non-empty when some summary row in the period has org equal to its taxorg; that switches
        // both the pool and each share to leave out items 36(2) and 37(2).
        List<String> participtionList = isParticipation(orgList, bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        boolean isParticipation = participtionList != null && participtionList.size() > 0;
        //历史申报
        List<Map<String, Object>> historyList = getZjgxxDynList(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        //获取我的所有下属有效性高企
        Map<Long, Long> yhqkMap = getYhqk(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        //获取行次33,34,36(2),37(2)
        Map<String, BigDecimal> draftAmount = getDraftAmount(bussinessParamsVo.getOrgId(), bussinessParamsVo.getStartDate(), bussinessParamsVo.getEndDate());
        // Running total of the dropped branches' rounded amounts; it is subtracted from the pool
        // before current branches are rated.
        BigDecimal logoutfpseSum = BigDecimal.ZERO;
        //先计算本次不再申报的分支机构数据
        for (DynamicObject dynamicObject : logoutList) {
            Map<String, Object> map = buildMap(dynamicObject, true, bussinessParamsVo, historyList, yhqkMap, isParticipation, draftAmount, logoutfpseSum);
            result.add(map);
            // Reads back the rounded value stored in the map, so the reconciliation below works on
            // the same figures the rows show.
            logoutfpseSum=logoutfpseSum.add((BigDecimal) map.get(dynno + "fpse"));
        }
        // Starts from the dropped total so the difference below covers all rows, not just current
        // ones.
        BigDecimal fpseSum = logoutfpseSum;
        List<Map<String, Object>> noLogoutList = new ArrayList<>(16);
        for (DynamicObject dynamicObject : apportionList) {
            // Each current row gets (pool − dropped total) × rate, with the dropped total already
            // fixed by the loop above.
            Map<String, Object> map = buildMap(dynamicObject, false, bussinessParamsVo, historyList, yhqkMap, isParticipation, draftAmount,logoutfpseSum);
            noLogoutList.add(map);
            //累加分摊行所得税
            fpseSum = fpseSum.add((BigDecimal) map.get(dynno + "fpse"));
        }
        // Reconciliation runs only when there is at least one current branch; dropped rows are
        // never adjusted.
        if (noLogoutList != null && noLogoutList.size() > 0) {
            BigDecimal amount = BigDecimal.ZERO;
            if (isParticipation) {
                amount = draftAmount.get("33").subtract(draftAmount.get("34"));
            } else {
                //行次33-行34-行36(2)-行37(2)
                amount = draftAmount.get("33").subtract(draftAmount.get("34")).subtract(draftAmount.get("36(2)")).subtract(draftAmount.get("37(2)"));
            }
            //税差
            BigDecimal diff = fpseSum.subtract(amount);
            //税额最大的 去裁决
            Map<String, Object> map = (Map<String, Object>) noLogoutList.stream().max(Comparator.comparing(o -> (BigDecimal) o.get(dynno + "fpse"))).get();
            // Both branches amount to fpse − diff, so the sum of all rows then equals amount
            // exactly; in the example the 0.04 row becomes 0.03.
            if (diff.compareTo(BigDecimal.ZERO) < 0) {
                map.put(dynno + "fpse", ((BigDecimal) map.get(dynno + "fpse")).add(diff.abs()));
            } else {
                map.put(dynno + "fpse", ((BigDecimal) map.get(dynno + "fpse")).subtract(diff.abs()));
            }
        }
        // Dropped branches come first, then current branches in summary order.
        result.addAll(noLogoutList);
        return result;
    }

    /**
     * Builds one row map. Dropped rows (isLogout) take id and name from the prior row, status 0,
     * and apportioned tax equal to their cumulative prior amount; current rows take figures from
     * the summary row, status 1, and a rated share of the pool. logoutfpseSum is read only for
     * current rows.
     */
    private Map<String,Object> buildMap(DynamicObject dynamicObject,boolean isLogout,BussinessParamsVo bussinessParamsVo,List<Map<String, Object>> historyList,Map<Long, Long> yhqkMap
                                       ,boolean isParticipation,Map<String, BigDecimal> draftAmount,BigDecimal logoutfpseSum){
        Map<String, Object> map = new HashMap<>(16);
        BigDecimal fzjgsrze = BigDecimal.ZERO;
        BigDecimal fzjggzze = BigDecimal.ZERO;
        BigDecimal fzjgzcze = BigDecimal.ZERO;
        BigDecimal fpbl = BigDecimal.ZERO;
        Long fzjgorgid = null;
        String fzjgnsrsbh = "";
        String fzjgmc = "";
        String fzjgxsqyxyhqk = "";
        BigDecimal fpse = BigDecimal.ZERO;
        BigDecimal ljyftsdse = BigDecimal.ZERO;
        BigDecimal xsmzdfjmfd = BigDecimal.ZERO;
        String orgstatus;
        if(isLogout){
            fzjgnsrsbh=dynamicObject.getString("fzjgnsrsbh");
            fzjgmc=dynamicObject.getString("fzjgmc");
            orgstatus = "0";
            // The org id is resolved from the taxpayer id; if the lookup fails or finds nothing it
            // stays null and is passed on as null to getRate and the yhqkMap lookup.
            TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByUnifiedsocialCode(dynamicObject.getString("fzjgnsrsbh"));
            if(result.isSuccess()&& result.getData()!=null){
                DynamicObject dobj=result.getData();
                fzjgorgid = dobj.getLong("taxorg.id");
            }
            // Sum over all history rows for this taxpayer id; zero when none match.
            ljyftsdse = getValue(fzjgnsrsbh, historyList, "ljyftsdse");
            //分支机构分摊的企业所得税=历史分摊总额
            fpse = ljyftsdse;
        }else{
            fzjgnsrsbh=dynamicObject.getString("unifiedsocialcode");
            fzjgmc=dynamicObject.getString("taxorgname");
            orgstatus = "1";
            fzjgsrze = dynamicObject.getBigDecimal("income");
            fzjggzze = dynamicObject.getBigDecimal("emolument");
            fzjgzcze = dynamicObject.getBigDecimal("totalassets");
            fpbl = dynamicObject.getBigDecimal("rate");
            fzjgorgid = dynamicObject.getLong("taxorg");
            ljyftsdse = getValue(fzjgnsrsbh, historyList, "ljyftsdse");
            // The rate is applied after the dropped total is subtracted, and rounding happens only
            // when the map is filled.
            if(isParticipation){
                //行次33-行34-已计算分支机构申报税额
                fpse = draftAmount.get("33").subtract(draftAmount.get("34")).subtract(logoutfpseSum);

                //分支机构分摊的企业所得税*分摊比例
                fpse = fpse.multiply(fpbl);
            }else{
                //分支机构分摊的企业所得税=行次33-行34-行36(2)-行37(2)-已计算分支机构申报税额
                fpse = draftAmount.get("33").subtract(draftAmount.get("34")).subtract(draftAmount.get("36(2)")).subtract(draftAmount.get("37(2)")).subtract(logoutfpseSum);
                //分支机构分摊的企业所得税*分摊比例
                fpse = fpse.multiply(fpbl);
            }
        }
        // A branch whose org id equals the head org gets no relief rate, leaving xsmzdfjmfd at
        // zero.
        boolean isSameOrg=false;
        if(fzjgorgid!=null && bussinessParamsVo.getOrgId().equals(fzjgorgid.toString())){
            isSameOrg=true;
        }

        //分支机构减免幅度
        DynamicObject dyo=seasonalCalcSummaryPageService.getRate(fzjgorgid,bussinessParamsVo.getStartDate());
        // The relief rate comes from entryentity.jmbl of the record for this branch and period
        // start; a missing record or a null rate also leaves zero.
        if(!isSameOrg && dyo!=null && dyo.getBigDecimal("entryentity.jmbl")!=null){
            xsmzdfjmfd=dyo.getBigDecimal("entryentity.jmbl");
        }
        map.put(dynno + "zjgqk", ResManager.loadKDString("分支机构分摊", "FzjgxxDynRowListFetchPlugin_0", "taxc-tccit", new Object[0]));
        map.put(dynno + "fzjgnsrsbh", fzjgnsrsbh);
        map.put(dynno + "fzjgmc", fzjgmc);
        map.put(dynno + "orgstatus", orgstatus);
        map.put(dynno + "fzjgsrze", fzjgsrze);
        map.put(dynno + "fzjggzze", fzjggzze);
        map.put(dynno + "fzjgzcze", fzjgzcze);
        map.put(dynno + "fpbl", fpbl);
        map.put(dynno + "fzjgxsqyxyhqk", fzjgxsqyxyhqk);
        // Only fpse is rounded (two places, half up); the other amounts are stored as read.
        map.put(dynno + "fpse", fpse.setScale(2, BigDecimal.ROUND_HALF_UP));
        map.put(dynno + "ljyftsdse", ljyftsdse);
        map.put(dynno + "xsmzdfjmfd", xsmzdfjmfd);
        // Null when the branch has no preferential row in yhqkMap or its org id is null.
        map.put(dynno + "fzjgxsqyyhbasedata", yhqkMap.get(fzjgorgid));
        return map;
    }
    /**
     * Sums the given field over every history map whose fzjgnsrsbh equals the id; callers pass
     * only ljyftsdse.
     */
    private BigDecimal getValue(String fzjgnsrsbh, List<Map<String, Object>> historyList, String field) {
        BigDecimal result = BigDecimal.ZERO;
        for (Map<String, Object> dynamicObject : historyList) {
            if (fzjgnsrsbh.equals(dynamicObject.get("fzjgnsrsbh"))) {
                result = result.add((BigDecimal) (dynamicObject.get(field)));
            }
        }
        return result;
    }

    /**
     * Reads the apportion summary rows for exactly this org and period, with year fixed at 0.
     */
    private DynamicObjectCollection getSummary(String orgId, Date skssqq, Date skssqz) {
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter yearFilter = new QFilter("year", "=", 0);
        QFilter startFilter = new QFilter("skssqq", "=", skssqq);
        QFilter endFilter = new QFilter("skssqz", "=", skssqz);
        DynamicObjectCollection apportionList = QueryServiceHelper.query("tccit_apportion_summary",
                "id,taxorg,taxorgname,taxorgname1,unifiedsocialcode,unifiedsocialcode1,income,emolument,totalassets,rate",
                new QFilter[]{orgFilter,
                        yearFilter,
                        startFilter,
                        endFilter});
        return apportionList;
    }

    /**
     * Returns the branch rows of the same org's earlier qysdsjb declarations within the range from
     * DateUtils.getPreDate. Returns an empty list when the period starts on the first day of a
     * year, because the day before then falls in another year.
     */
    private List<DynamicObject> getPreSbb(String orgId, Date skssqq, Date skssqz) {
        Date skssqzLast = DateUtils.addDay(skssqq, -1);
        List<DynamicObject> nsrsbhList = new ArrayList<>(16);
        if (DateUtils.getYearOfDate(skssqq) == DateUtils.getYearOfDate(skssqzLast)) {
            List<Date> dateList =DateUtils.getPreDate(skssqq, skssqz);
            // The upper bound is passed through format and stringToDate before use; only the
            // declaration ids found here drive the second query.
            QFilter dateFilter = new QFilter("skssqq", ">=", dateList.get(0)).and(new QFilter("skssqz", "<=", DateUtils.stringToDate(DateUtils.format(dateList.get(1)))));
            QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                    new QFilter[]{dateFilter,
                            orgFilter,
                            typeFilter});
            if (!CollectionUtils.isEmpty(objects)) {
                List<String> sbbidList = new ArrayList<>(16);
                objects.stream().forEach(e -> {
                    sbbidList.add(e.getString("id"));
                });
                // Rows whose ewblxh is count are excluded so only per-branch rows are returned.
                QFilter qFilter = new QFilter("sbbid", "in", sbbidList).and(new QFilter("ewblxh", "!=", "count"));
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn", "fzjgnsrsbh,ewblxh,fzjgmc,xsmzdfyhje,fpse,ftybsdse,ljyftsdse", new QFilter[]{qFilter});
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    nsrsbhList.add(dynamicObject);
                }
            }
        }
        return nsrsbhList;
    }

    //是否参与核算
    private List<String> isParticipation(List<Long> orgid, Date skssqq, Date skssqz) {
        List<String> orgList = new ArrayList<>(16);
        QFilter filter = QFilter.of(" skssqq >= ? and skssqz <= ? ", skssqq, skssqz);
        filter.and(new QFilter("taxorg.id", "in", orgid));
        DynamicObjectCollection declare = QueryServiceHelper.query("tccit_apportion_summary", "org,id,taxorg", new QFilter[]{filter});
        if (declare != null) {
            declare.stream().forEach(e -> {
                // Compared as strings, so the two ids must match exactly as text.
                if (e.getString("org").equals(e.getString("taxorg"))) {
                    orgList.add(e.getString("org"));
                }
            });
        }
        return orgList;
    }
    /**
     * Builds history maps with keys ljyftsdse, xsmzdfyhje and fzjgnsrsbh. A period ending on the
     * hard-coded cut-off date reads all branch rows of declarations from the hard-coded year start
     * to before the cut-off, using fpse as the cumulative amount; later periods use getPreSbb
     * rows; earlier periods yield an empty list.
     */
    private List<Map<String,Object>> getZjgxxDynList(String orgId,Date skssqq,Date skssqz){
        List<Map<String,Object>> result=new ArrayList<>(16);
        BigDecimal zjgftsdse = BigDecimal.ZERO;
        BigDecimal zjgczjzfpsdse = BigDecimal.ZERO;
        if(skssqz.compareTo(DateUtils.stringToDate("2025-09-30"))==0){
            //取2025-01-01至2025-09-30申报了的分支机构信息维护表
            QFilter dateFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate("2025-01-01")).and(new QFilter("skssqz", "<", DateUtils.stringToDate("2025-09-30")));
            QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
            QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
            DynamicObjectCollection objects = QueryServiceHelper.query("tcvat_nsrxx", "id",
                    new QFilter[]{dateFilter,
                            orgFilter,
                            typeFilter});
            List<String> sbbids = new ArrayList<>(16);
            objects.stream().forEach(s->sbbids.add(s.getString("id")));
            if(!sbbids.isEmpty()){
                DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn", "fzjgnsrsbh,ewblxh,fzjgmc,xsmzdfyhje,fpse,ftybsdse,ljyftsdse", new QFilter[]{new QFilter("sbbid", "in", sbbids)});
                for (DynamicObject dynamicObject : dynamicObjectCollection) {
                    Map<String, Object> map = new HashMap<>(16);
                    map.put("ljyftsdse", dynamicObject.getBigDecimal("fpse"));
                    map.put("xsmzdfyhje", dynamicObject.getBigDecimal("xsmzdfyhje"));
                    map.put("fzjgnsrsbh", dynamicObject.getString("fzjgnsrsbh"));
                    result.add(map);
                }
            }
        }else if(skssqz.compareTo(DateUtils.stringToDate("2025-09-30"))>0){
            List<DynamicObject> list=getPreSbb(orgId,skssqq,skssqz);
            for(DynamicObject dynamicObject:list){
                Map<String, Object> map = new HashMap<>(16);
                // Cumulative amount is the prior cumulative plus that declaration's apportioned
                // tax, e.g. 100 carried plus 20 gives 120.
                map.put("ljyftsdse", dynamicObject.getBigDecimal("ljyftsdse").add(dynamicObject.getBigDecimal("ftybsdse")));
                map.put("xsmzdfyhje", dynamicObject.getBigDecimal("xsmzdfyhje"));
                map.put("fzjgnsrsbh", dynamicObject.getString("fzjgnsrsbh"));
                result.add(map);
            }
        }

        return result;
    }
    //本期下属分支机构优惠情况
    private Map<Long, Long> getYhqk(String orgId,Date startDate,Date endDate) {
        Map<Long,Long> result=new HashMap<>(16);
        QFilter dateFilter = new QFilter("skssqq", "=", startDate).and(new QFilter("skssqz", "=", endDate));
        QFilter orgFilter = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter companytypeFilter = new QFilter("companytype.number", "like", "FTA%").and(new QFilter("companytype.projectname", "like", "%15%"));
        DynamicObjectCollection objects = QueryServiceHelper.query("tccit_yj_qyyh_summary", "orgid,itemno,companytype,taxorg,taxorgname,ftrate,ftsde,jmrate,jmse",
                new QFilter[]{dateFilter, orgFilter,companytypeFilter});

        for(DynamicObject dynamicObject:objects){
            //排除总机构自身及独立生产经营部门
            if(!orgId.equals(dynamicObject.getString("taxorg")) && !dynamicObject.getString("taxorgname").contains(ResManager.loadKDString("独立生产经营部门", "ApportionEngine_0", "taxc-tccit", new Object[0]))){
                // A later row for the same taxorg overwrites an earlier one.
                result.put(dynamicObject.getLong("taxorg") ,dynamicObject.getLong("companytype") );
            }
        }
        return result;
    }


    /**
     * Collects sumamount of items 33, 34, 36(2) and 37(2) from the seasonal calculation details;
     * an item with no row is simply absent from the map.
     */
    private Map<String, BigDecimal> getDraftAmount(String orgId,Date skssqq, Date skssqz) {
        Map<String, BigDecimal> result = new HashMap<>(16);
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        QFilter skssqqFilter = new QFilter("skssqq", "=", skssqq);
        QFilter skssqzFilter = new QFilter("skssqz", "=", skssqz);
        DynamicObjectCollection dynamicObjectCollection = QueryServiceHelper.query("tccit_seasonal_calc_det", "tccit_seasonal_calc_det","itemno,sumamount",
                new QFilter[]{orgFilter, skssqqFilter, skssqzFilter}, null);
        for (DynamicObject dynamicObject : dynamicObjectCollection) {
            String itemno = dynamicObject.getString("itemno");
            // If several rows share an item number, the last one read wins.
            if ("33".equals(itemno) || "34".equals(itemno) || "36(2)".equals(itemno) || "37(2)".equals(itemno)) {
                result.put(itemno, dynamicObject.getBigDecimal("sumamount"));
            }
        }
        return result;
    }
}
