/*
 * Builds the rows of a branch tax-allocation dynamic table for a head-office tax organisation over
 * one period. query returns nothing unless OrgGroupService reports the org as a head office at the
 * period end. It then collects branch org ids from the branch list on the head office's declared
 * return, matched to tax orgs by unified social code. Next it sums, per branch id in one shared
 * map, accrual amounts from approved split records and amounts from each branch's own declared
 * return. buildList turns that map into one row per collected branch.
 */
package kd.taxc.tccit.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tccit.business.org.OrgGroupService;

/**
 * 分支机构税额分摊动态行取数
 *
 */
public class FzjgseftbdDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {
    /**
     * Output rows are keyed by these table-prefixed column names; the name column receives the
     * branch org id as text, not a display name.
     */
    private static final String FZJGMCKEY = "fzjgseftbd_1#fzjgmc";
    private static final String JTSEKEY = "fzjgseftbd_1#fzjgseftmx_jtse";
    private static final String SBSEKEY = "fzjgseftbd_1#fzjgseftmx_sbse";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        String orgId = bussinessParamsVo.getOrgId();
        Long orgIdLong = Long.parseLong(orgId);
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        // The head-office check uses the period end date, formatted as text, so status at that
        // date decides whether any rows are produced.
        boolean isZjg = OrgGroupService.isZjg(orgId, DateUtils.formatDate(endDate));
        //是否是总机构判断
        if (!isZjg) {
            return list;
        }
        DynamicObject mainOrg = BusinessDataServiceHelper.loadSingle("bastax_taxorg",
                "entryentity.entry_taxationsys,entryentity.entry_taxpayer,entryentity.entry_istaxpayer,entryentity.entry_unifiedsocialcode",
                new QFilter[]{new QFilter("id", "=", orgIdLong)});
        // Holds the social codes of every entry of the head office, so the "not in" filters below
        // keep the head office out of both its own branch list and the split records.
        List<String> mainOrgNsrsbh = mainOrg.getDynamicObjectCollection("entryentity").stream().map(e -> e.getString("entry_unifiedsocialcode")).collect(Collectors.toList());
        //1 获取申报表里总机构申报信息
        QFilter orgFilter = new QFilter("org", "=", Long.valueOf(orgId));
        // Exact equality on both period bounds; these filters are reused later for the branches'
        // returns, so a branch return counts only when its period matches the head office period
        // exactly.
        QFilter startDateFilter = new QFilter("skssqq", "=", startDate);
        QFilter endDateFilter = new QFilter("skssqz", "=", endDate);
        QFilter typeFilter = new QFilter("type", "=", "qysdsjb");
        QFilter statusFilter = new QFilter("declarestatus", "=", "declared");
        // When no declared return exists for this exact period, orgList stays empty and the result
        // has no rows, even if split records exist.
        DynamicObject declareMain = QueryServiceHelper.queryOne("tccit_query_report", "id", new QFilter[]{orgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter});
        //2 所有存在于申报组织列表的分支机构
        Set<Long> orgList = new HashSet<>(16);
        if (declareMain != null) {
            String sbbid = declareMain.getString("id");
            // 排除总机构自身的统一社会信用代码
            QFilter sbbFilter = new QFilter("sbbid", "=", sbbid);
            QFilter nsrsbhFilter = new QFilter("fzjgnsrsbh", "not in", mainOrgNsrsbh);
            DynamicObjectCollection unifiedsocialcodeCol = QueryServiceHelper.query("tccit_qysds_fzjgxx_dyn", "fzjgnsrsbh", new QFilter[]{sbbFilter, nsrsbhFilter});
            // 所有申报的分支机构 统一社会信用代码
            Set<String> nsrsbhSet = new HashSet<>(16);
            // Blank codes are skipped, so they never reach the tax-org lookup.
            unifiedsocialcodeCol.stream().forEach(e -> {
                if (StringUtils.isNotEmpty(e.getString("fzjgnsrsbh"))) {
                    nsrsbhSet.add(e.getString("fzjgnsrsbh"));
                }
            });
            // Branch codes are resolved to tax org ids through the entry code; because orgList is
            // a set, a tax org matched by several entries is added once.
            QFilter filter = new QFilter("entryentity.entry_unifiedsocialcode", "in", nsrsbhSet);
            DynamicObjectCollection orgListCol = QueryServiceHelper.query("bastax_taxorg", "id", new QFilter[]{filter});
            orgListCol.stream().forEach(e -> orgList.add(e.getLong("id")));
        }


        //3 以这些分支机构id 作为key 统计所有分支机构数据  sjybtsdse、branchsjyjtsdse、branchybtse
        Map<Long, Map<String, BigDecimal>> orgMap = new HashMap<>(16);
        // Range filters rather than exact bounds, so every accrual record whose period lies inside
        // the requested period contributes.
        QFilter startDateGeFilter = new QFilter("skssqq", ">=", startDate);
        QFilter endDateLeFilter = new QFilter("skssqz", "<=", endDate);
        QFilter billStatusFilter = new QFilter("billstatus", "=", "C");
        QFilter orgIdFilter = new QFilter("org", "=", orgIdLong);
        QFilter sjjtTypeFilter = new QFilter("type", "=", "WP11");
        // Approved accrual list records of type WP11 for the head office, sorted by period end;
        // they serve only as the set of periods allowed below.
        DynamicObjectCollection jtdgMainCollection = QueryServiceHelper.query("tccit_sjjt_list", "skssqq,skssqz", new QFilter[]{startDateGeFilter, endDateLeFilter, billStatusFilter, orgIdFilter, sjjtTypeFilter}, "skssqz");
        if (CollectionUtils.isNotEmpty(jtdgMainCollection)) {
            QFilter sjjtOrgFilter = new QFilter("org", "=", orgIdLong);
            QFilter nsrsbhFilter = new QFilter("unifiedsocialcode", "not in", mainOrgNsrsbh);
            QFilter businesstypeFilter = new QFilter("businesstype", "=", "sjjt");
            DynamicObjectCollection sjjtOrgListCol = QueryServiceHelper.query("tccit_seasonal_split_sjjt", "skssqq,skssqz,branchorgid,sjybtsdse,branchsjyjtsdse,branchybtse", new QFilter[]{startDateGeFilter, endDateLeFilter, sjjtOrgFilter, nsrsbhFilter, businesstypeFilter});
            if (CollectionUtils.isNotEmpty(sjjtOrgListCol)) {
                for (DynamicObject obj : sjjtOrgListCol) {
                    // 根据所属期起止筛选出符合条件的行
                    DynamicObject o = jtdgMainCollection.stream().filter(e -> e.getString("skssqq").equals(obj.getString("skssqq")) && e.getString("skssqz").equals(obj.getString("skssqz"))).findFirst().orElse(null);
                    if(o == null){
                        continue;
                    }
                    // 分支机构
                    Long org = obj.getLong("branchorgid");
                    // Amounts add up per branch across periods, e.g. branchybtse of 30 in one
                    // quarter and 20 in the next leaves 50 in the branch's map.
                    Map<String, BigDecimal> map = orgMap.get(org);
                    BigDecimal sjybtsdse = obj.getBigDecimal("sjybtsdse");
                    BigDecimal branchsjyjtsdse = obj.getBigDecimal("branchsjyjtsdse");
                    BigDecimal branchybtse = obj.getBigDecimal("branchybtse");
                    // 数额累加
                    if (map != null) {
                        sjybtsdse = sjybtsdse.add(map.get("sjybtsdse"));
                        branchsjyjtsdse = branchsjyjtsdse.add(map.get("branchsjyjtsdse"));
                        branchybtse = branchybtse.add(map.get("branchybtse"));
                    } else {
                        // 新建分支机构map
                        map = new HashMap<>(16);
                    }
                    map.put("sjybtsdse", sjybtsdse);
                    map.put("branchsjyjtsdse", branchsjyjtsdse);
                    map.put("branchybtse", branchybtse);
                    orgMap.put(org, map);
                }
            }
        }
        // 根据查询到的分支机构id 获取申报信息 分支机构的申报表id----分支机构id 对应map
        QFilter fzjgOrgFilter = new QFilter("org", "in", orgList);
        // Finds each collected branch's declared enterprise-income-tax return for the same exact
        // period, fetching its id and org.
        DynamicObjectCollection fzjgDeclareMain = QueryServiceHelper.query("tccit_query_report", "id,org,bqybtse", new QFilter[]{fzjgOrgFilter, startDateFilter, endDateFilter, typeFilter, statusFilter});
        Map<String, Long> sbbids = new HashMap<>(16);
        // Maps return id to branch id so each main-form row below can be credited to its branch.
        fzjgDeclareMain.stream().forEach(e -> sbbids.put(e.getString("id"), e.getLong("org")));
        // 根据申报表id查询zb
        QFilter qFilter = new QFilter("sbbid", "in", sbbids.keySet());
        // Reads the allocated-tax and paid-tax figures from each branch return's main form.
        DynamicObjectCollection zbCollection = QueryServiceHelper.query("tccit_qysds_zb", "sbbid,fzjgbqftybtsdse,fsjybsdse", new QFilter[]{qFilter});
        zbCollection.stream().forEach(e -> {
            Long org1 = sbbids.get(e.getString("sbbid"));
            Map<String, BigDecimal> map1 = orgMap.get(org1);
            BigDecimal fzjgbqftybtsdse = e.getBigDecimal("fzjgbqftybtsdse");
            BigDecimal fsjybsdse = e.getBigDecimal("fsjybsdse");
            if (map1 != null) {
                // The map may already exist from the accrual loop without these two keys, so each
                // is added only when present; a branch with two returns, e.g. 40 and 60, ends with
                // 100.
                if (map1.get("fzjgbqftybtsdse") != null) {
                    fzjgbqftybtsdse = fzjgbqftybtsdse.add(map1.get("fzjgbqftybtsdse"));
                }
                if (map1.get("fsjybsdse") != null) {
                    fsjybsdse = fsjybsdse.add(map1.get("fsjybsdse"));
                }
            } else {
                map1 = new HashMap<>(16);
            }
            map1.put("fzjgbqftybtsdse", fzjgbqftybtsdse);
            map1.put("fsjybsdse", fsjybsdse);
            // Writes back into the same per-branch map the accrual loop filled, so one row later
            // carries both sources.
            orgMap.put(org1, map1);
        });

        // 构建动态表信息
        list = buildList(orgList, orgMap);
        return list;
    }

    /**
     * Builds one row per branch id in orgSet. Ids that exist only in orgSbbMap produce no row.
     * Zero defaults apply when a branch has no map at all or when its map lacks a key.
     */
    private List<Map<String, Object>> buildList(Set<Long> orgSet, Map<Long, Map<String, BigDecimal>> orgSbbMap) {
        List<Map<String, Object>> list = new ArrayList<>(16);
        for (Long org : orgSet) {
            Map<String, Object> map = new HashMap<>(16);
            // The org id is written as text; the other columns are amounts.
            map.put(FZJGMCKEY, String.valueOf(org));
            Map<String, BigDecimal> zlb = orgSbbMap.get(org);
            BigDecimal ftybsdse = BigDecimal.ZERO;
            BigDecimal sbse = BigDecimal.ZERO;
            BigDecimal bqyjtse = BigDecimal.ZERO;
            BigDecimal jtse = BigDecimal.ZERO;
            if (zlb != null) {
                // Source keys map to columns as follows: fzjgbqftybtsdse goes to ftybsdse,
                // fsjybsdse to sbse, branchybtse to bqyjtse, and branchsjyjtsdse to jtse.
                ftybsdse = zlb.getOrDefault("fzjgbqftybtsdse", BigDecimal.ZERO);
                sbse = zlb.getOrDefault("fsjybsdse", BigDecimal.ZERO);
                bqyjtse = zlb.getOrDefault("branchybtse", BigDecimal.ZERO);
                jtse = zlb.getOrDefault("branchsjyjtsdse", BigDecimal.ZERO);
            }
            map.put("fzjgseftbd_1#fzjgseftmx_ftybsdse", ftybsdse);
            map.put("fzjgseftbd_1#fzjgseftmx_bqyjtse", bqyjtse);
            map.put(JTSEKEY, jtse);
            map.put(SBSEKEY, sbse);
            list.add(map);
        }
        return list;
    }
}
