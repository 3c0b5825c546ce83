/*
 * Keeps the branch tax-sharing ledger (entity tccit_branch_share_bill) in line with the summary
 * schemes stored in tctb_org_group_latest, and checks that ledger before it is used.
 * checkBrankShare, called directly or through checkBrankShareByFtbs after ifCheckBrankShare,
 * compares a scheme's newest revision, its orgs' register times and the ledger's share rates, and
 * reports the first mismatch as a failed DataResultVo. orgGroupLatestHandle and newData rebuild
 * ledger rows: they load the scheme and its rows, and for each period run
 * deleteNonExistentDataAndUpdate, nsztOrgHandler and fnsztOrgHandler in that order. Those three
 * fill shared lists of new, updated and disabled rows, which dataStorage then writes in one
 * transaction. filterEnableOrg decides which orgs count in a year: those whose tax main record has
 * a register time before the start of the next year.
 */
package kd.taxc.tccit.business.taxbook;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;

import org.apache.commons.collections.CollectionUtils;

/**
 * Stateless holder of static methods; no instance keeps data between calls.
 */
public class BranchTaxbookBusinessService {

    private static final Log LOGGER = LogFactory.getLog(BranchTaxbookBusinessService.class);

    private static final String ORG_GROUP_ENTITY_NAME = "tctb_org_group_latest";
    private static final String BASTAX_TAXORG = "bastax_taxorg";
    private static final String PERIOD = "period";
    /**
     * Column list for the two ledger loads in orgGroupLatestHandle and newData; it includes the
     * fields the handlers later read or set on existing rows, such as usable, orgseq, sharerate,
     * income, salary, asset, billstatus, operator and orgname.
     */
    private static String selectField = "id,org,hbfnszt,declaration,refreshtime,participation,shareid,taxoffice,taxorg,usable,"
            + "billno,sumscheme,period,orgname,sharerate,initsharerate,income,salary,asset,billstatus,operator,operatetime,orgseq";


    /**
     * Validates the ledger for orgId against the newest qysds summary scheme whose effective span
     * overlaps startdate..enddate. Returns ok when there is nothing to check (no scheme, no
     * declaration "2" row, or that head org not registered in time). Returns fail with one of the
     * four messages on the first mismatch. Returns success with a warning text when only
     * third-level orgs dropped out of the enabled set.
     */
    @Deprecated
    public static DataResultVo checkBrankShare(Long orgId, Date startdate, Date enddate) {

        String MSG = ResManager.loadKDString("汇总方案有变更，请先更新“分支机构税款分摊台账”。",
                "BranchTaxbookBusinessService_0", "taxc-tccit", new Object[]{});
        String MSG1 = ResManager.loadKDString("汇总方案存在组织状态变更，请先更新“分支机构税款分摊台账”。",
                "BranchTaxbookBusinessService_1", "taxc-tccit", new Object[]{});
        String MSG2 = ResManager.loadKDString("存在分摊比例为空的分支机构数据，请重新采集并计算分摊比例。",
                "BranchTaxbookBusinessService_2", "taxc-tccit", new Object[]{});
        String MSG3 = ResManager.loadKDString("分摊比例合计值不等于1，请重新采集并计算分摊比例。",
                "BranchTaxbookBusinessService_3", "taxc-tccit", new Object[]{});


        // A scheme overlaps the requested span when it took effect by enddate and either has no
        // invalid date or becomes invalid on or after startdate.
        QFilter dateFilter = new QFilter("effectdate", "<=", enddate).and(
                new QFilter("invaliddate", ">=", startdate).or(
                        new QFilter("invaliddate", "=", null)));
        QFilter orgidFilter = new QFilter("org", "=", orgId);
        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        QFilter statusFilter = new QFilter("status", "=", "2");
        // Restricts the load to schemes with a row for orgId, so the check runs only on schemes
        // the org belongs to.
        QFilter rowOrgFilter = new QFilter("orgrow.orgid", "=", orgId);

        DynamicObject[] orgGroups = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,effectdate,modifytime,participation",
                new QFilter[]{statusFilter, taxtypeFilter, dateFilter, billstatusFilter, rowOrgFilter});

        // The ledger is checked across the whole calendar year of the span, so a request for part
        // of the year still sees rows of any period in that year.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(startdate);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(enddate);


        QFilter usableFilter = new QFilter("usable", "=", "1");
        QFilter periodFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        // Computed before the early returns below but used only after the head org passes the
        // register-time filter.
        boolean exists1 = QueryServiceHelper.exists("tccit_branch_share_bill", new QFilter[]{orgidFilter, periodFilter, usableFilter});

        //取最新的配置
        Optional<DynamicObject> maxDateGroupOption = Arrays.stream(orgGroups)
                .max(Comparator.comparing(e -> e.getDate("effectdate")));
        // No scheme matches, so there is nothing to validate and the check passes.
        if (!maxDateGroupOption.isPresent()) {
            return DataResultVo.ok();
        }

        DynamicObject maxDateGroup = maxDateGroupOption.get();
        // Reload the full record by id: the batch load above only fetched id, effectdate,
        // modifytime and participation, while the rest of the method needs the orgrow entries and
        // the name.
        DynamicObject orgGroup = BusinessDataServiceHelper.loadSingle(maxDateGroup.getLong("id"), "tctb_org_group_latest");
        //取出总机构组织
        Optional<Long> totalOrgid = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "2".equals(e.getString("declaration"))).
                map(e -> e.getDynamicObject("orgid").getLong("id")).findFirst();
        // Without a declaration "2" row the scheme has no head org and the check passes.
        if (!totalOrgid.isPresent()) {
            return DataResultVo.ok();
        }
        String orgGroupName = orgGroup.getString("name");
        //所有的三级组织
        List<Long> thirdOrgList = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "3".equals(e.getString("levelname")))
                .map(e -> e.getDynamicObject("orgid").getLong("id"))
                .collect(Collectors.toList());

        //获取总机构组织的状态
        List<Long> totalEnableGroupList = filterEnableOrg(Collections.singletonList(totalOrgid.get()), firstDateOfYear);
        // The head org counts only if its register time is before the start of the next year;
        // otherwise validation is skipped and the result is ok.
        if (totalEnableGroupList.size() <= 0) {
            return DataResultVo.ok();
        }


        // Schemes apply but orgId has no usable ledger row in the year, so the caller is told to
        // refresh the ledger first.
        if (!exists1) {
            return DataResultVo.fail(MSG);
        }

        // Ledger rows of the whole scheme for the year, not only orgId's rows, feed every check
        // below.
        DynamicObjectCollection taxbookOrgs = QueryServiceHelper.query("tccit_branch_share_bill",
                "id,org,sharerate,refreshtime,declaration,shareid,hbfnszt", new QFilter[]{new QFilter("sumscheme", "=", orgGroup.getLong("id")), periodFilter, usableFilter});

        if (taxbookOrgs.size() <= 0) {
            return DataResultVo.fail(MSG);
        }
        // The first row's refreshtime stands for the whole ledger; a scheme modified after that
        // refresh means the ledger must be refreshed. A null refreshtime skips this test.
        Date modifytime = orgGroup.getDate("modifytime");
        Date refreshtime = taxbookOrgs.get(0).getDate("refreshtime");
        if (Objects.nonNull(refreshtime) && modifytime.compareTo(refreshtime) > 0) {
            return DataResultVo.fail(MSG);
        }


        // participation decides which rows take part in the share: all rows when the head org
        // shares, only declaration "3" rows when it does not.
        boolean participation = orgGroup.getBoolean("participation");
        if (participation) {
            LOGGER.info("三因素台账校验-总机构参与分摊");

            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow").stream()
                    .map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .collect(Collectors.toList());
            // Only orgs that bastax_taxorg marks with istaxpayer "1" are compared against the
            // ledger.
            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);
            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);
            // Rows with shareid set must carry a rate; a blank one fails here, before the sum
            // below, where new BigDecimal would reject the blank text.
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid"))
                    .filter(e -> StringUtil.isBlank(e.getString("sharerate"))).findFirst();
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(MSG2);
            }
            // The sum starts from zero, so with no shareid rows it is 0 and fails the next test.
            // compareTo ignores scale: 0.5 + 0.3 + 0.2 gives 1.0, which equals ONE; 0.5 + 0.3 +
            // 0.1 gives 0.9 and fails with MSG3.
            BigDecimal sharerate = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid")).map(
                    (e) -> new BigDecimal(e.getString("sharerate"))
            ).reduce(BigDecimal.ZERO, BigDecimal::add);

            if (sharerate.compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(MSG3);
            }

            // Taxpayer orgs of the scheme whose register time is missing or not before the start
            // of the next year.
            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());
            // If every such late org is third-level, the ledger only gets a warning; any other
            // late org forces the count comparison below.
            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();
            if (isContainsOtherOrg.isPresent()) {

                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).map(e -> e.getLong("org")).collect(Collectors.toList());
                LOGGER.info("三因素台账校验-不可用组织（即：不满足汇总方案的组织里面，获取登记注册时间小于今年年初的组织）并非全为三级组织");
                LOGGER.info("三因素台账校验-台账纳税主体：{}", CollectionUtils.isEmpty(taxbookNsztOrg) ? "" : JSONObject.toJSON(taxbookNsztOrg));
                LOGGER.info("三因素台账校验-可用组织（即：汇总方案的组织里面，获取登记注册时间小于今年年初的组织）：{}", CollectionUtils.isEmpty(enableGroupList) ? "" : JSONObject.toJSON(enableGroupList));
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                LOGGER.info("台账里含有不在汇总方案的组织：{}", first.isPresent() ? "存在" : "不存在");

                // The ledger must hold one hbfnszt "1" row per enabled org and none for an org
                // outside the scheme's taxpayer orgs. Example: three enabled orgs but two such
                // rows, or a row for an org no longer in the scheme, both fail with MSG1.
                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    return DataResultVo.fail(MSG1);
                }

            } else {
                // Only third-level orgs dropped out, so the result is a success that carries a
                // warning text for the caller to show.
                if (notEnableOrgList.size() > 0) {
                    return DataResultVo.success(String.format(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。",
                            "BranchTaxbookBusinessService_4", "taxc-tccit", new Object[]{}), orgGroupName));
                }

            }
        } else {
            LOGGER.info("三因素台账校验-总机构不参与分摊");
            // In this branch only declaration "3" rows of the scheme are taken as the orgs to
            // compare.
            List<Long> rowOrgs = orgGroup.getDynamicObjectCollection("orgrow").stream().filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getDynamicObject("orgid").getLong("id"))
                    .collect(Collectors.toList());

            List<Long> groupNsztOrg = getNsztOrg(rowOrgs);
            List<Long> enableGroupList = filterEnableOrg(groupNsztOrg, firstDateOfYear);

            // Same blank-rate test as above, limited to shareid rows with declaration "3".
            Optional<DynamicObject> sharerateIsEmpty = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid")).filter(e -> "3".equals(e.getString("declaration")))
                    .filter(e -> StringUtil.isBlank(e.getString("sharerate"))).findFirst();
            if (sharerateIsEmpty.isPresent()) {
                return DataResultVo.fail(MSG2);
            }
            // reduce without a seed yields an empty Optional when no row qualifies, which the next
            // test treats as a failed sum, just like a total other than 1.
            Optional<BigDecimal> reduce = taxbookOrgs.stream().filter(e -> e.getBoolean("shareid")).filter(e -> "3".equals(e.getString("declaration")))
                    .map(
                            (e) -> new BigDecimal(e.getString("sharerate"))
                    ).reduce(BigDecimal::add);

            if (!reduce.isPresent() || reduce.get().compareTo(BigDecimal.ONE) != 0) {
                return DataResultVo.fail(MSG3);

            }

            List<Long> notEnableOrgList = groupNsztOrg.stream().filter(e -> !enableGroupList.contains(e)).collect(Collectors.toList());

            Optional<Long> isContainsOtherOrg = notEnableOrgList.stream().filter(e -> !thirdOrgList.contains(e)).findFirst();

            if (isContainsOtherOrg.isPresent()) {
                // Counted rows are limited to hbfnszt "1" rows with declaration "3", matching the
                // org list built from declaration "3" scheme rows.
                List<Long> taxbookNsztOrg = taxbookOrgs.stream().filter(e -> "1".equals(e.getString("hbfnszt"))).filter(e -> "3".equals(e.getString("declaration"))).map(e -> e.getLong("org")).collect(Collectors.toList());
                Optional<Long> first = taxbookNsztOrg.stream().filter(e -> !groupNsztOrg.contains(e)).findFirst();
                LOGGER.info("三因素台账校验-不可用组织（即：不满足汇总方案的组织里面，获取登记注册时间小于今年年初的组织）并非全为三级组织");
                LOGGER.info("三因素台账校验-台账纳税主体且被汇总：{}", CollectionUtils.isEmpty(taxbookNsztOrg) ? "" : JSONObject.toJSON(taxbookNsztOrg));
                LOGGER.info("三因素台账校验-可用组织（即：汇总方案的组织里面，获取登记注册时间小于今年年初的组织）：{}", CollectionUtils.isEmpty(enableGroupList) ? "" : JSONObject.toJSON(enableGroupList));
                LOGGER.info("台账里含有不在汇总方案的组织：{}", first.isPresent() ? "存在" : "不存在");

                if (enableGroupList.size() != taxbookNsztOrg.size() || first.isPresent()) {
                    return DataResultVo.fail(MSG1);
                }
            } else {
                if (notEnableOrgList.size() > 0) {
                    return DataResultVo.success(String.format(ResManager.loadKDString("当前汇总方案下的三级税务组织状态存在更新变动，建议维护“汇总方案”，并核实“分支机构税款分摊因素台账”的数据准确性。",
                            "BranchTaxbookBusinessService_4", "taxc-tccit", new Object[]{}), orgGroupName));
                }


            }


        }


        return DataResultVo.ok();

    }


    /**
     * Entry point with text arguments: the ledger check runs only when ifCheckBrankShare says so,
     * otherwise the result is ok. orgId must parse as a long, and both dates are parsed with
     * DateUtils.stringToDate2.
     */
    public static DataResultVo checkBrankShareByFtbs(String declaretype, String orgId, String startdate, String enddate) {
        if (ifCheckBrankShare(declaretype, orgId, enddate)) {
            return checkBrankShare(Long.valueOf(orgId), DateUtils.stringToDate2(startdate), DateUtils.stringToDate2(enddate));
        }
        return DataResultVo.ok();
    }

    /**
     * Returns true unless all of these hold: declaretype is 210, 220 or 230, a qysds scheme with
     * status "2" exists for orgId at enddate, and orgId's row in it has share false. The first row
     * whose orgrow.orgid equals orgId decides; when none matches, the default true stays.
     */
    public static boolean ifCheckBrankShare(String declaretype, String orgId, String enddate) {
        LOGGER.info("判断三因素台账是否需要校验，入参：declaretype - {}，orgId：{}，enddate：{}", declaretype, orgId, enddate);
        //默认需要
        boolean isValiSys = true;
        DynamicObjectCollection orgGroupObjects = OrgGroupService.getOrgGroupDynamicObjects(orgId, enddate, "qysds", "2");
        if (Arrays.asList("210", "220", "230").contains(declaretype) && !CollectionUtils.isEmpty(orgGroupObjects)) {
            DynamicObject object = orgGroupObjects.stream().filter(e -> e.getString("orgrow.orgid").equals(orgId)).findFirst().orElse(null);
            if (object != null) {
                boolean isShare = object.getBoolean("share");
                LOGGER.info("总机构分摊标识：", isShare);
                isValiSys = isShare;
            }
        }

        return isValiSys;


    }


    /**
     * Lists the summary schemes usable in the calendar year of period, one per enabled head org.
     * hasPermOrgs narrows the load to schemes containing one of those orgs; an empty list adds no
     * org filter.
     */
    public static List<DynamicObject> queryEnableOrgGroups(List<Long> hasPermOrgs, Date period) {

        QFilter taxtypeFilter = new QFilter("taxtype", "=", "qysds");
        QFilter statusFilter = new QFilter("status", "=", "2");
        QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        // A scheme counts for the year when it takes effect by the year's last date and its
        // invalid date is empty or not before the year's first date.
        QFilter dateFilter = new QFilter("effectdate", "<=", lastDateOfYear).and(
                new QFilter("invaliddate", ">=", firstDateOfYear).or(
                        new QFilter("invaliddate", "=", null)));
        if (hasPermOrgs.size() > 0) {
            dateFilter.and(new QFilter("orgrow.orgid", "in", hasPermOrgs));
        }

        List<DynamicObject> enableOrgGroups = new ArrayList<>();


        DynamicObject[] orgGroupList = BusinessDataServiceHelper.load(ORG_GROUP_ENTITY_NAME, "id,orgrow.orgid,orgrow.declaration,effectdate,name,number",
                new QFilter[]{taxtypeFilter, statusFilter, dateFilter, billstatusFilter});
        if (orgGroupList.length <= 0) {
            return enableOrgGroups;
        }

        String names = Arrays.stream(orgGroupList).map(e -> e.getString("name")).collect(Collectors.joining(","));
        LOGGER.info("未进行过滤的汇总方案数据：{}", names);

        Map<Long, DynamicObject> filterOrgMap = new HashMap<>();
        List<Long> filterOrgids = new ArrayList<>();

        for (DynamicObject orgGrp : orgGroupList) {
            DynamicObjectCollection orgrow = orgGrp.getDynamicObjectCollection("orgrow");
            // Maps each declaration "2" org of this scheme to the scheme. toMap throws if one
            // scheme lists the same head org twice; across schemes, putAll lets a later scheme
            // replace an earlier one with the same head org.
            Map<Long, DynamicObject> totalOrgMap = orgrow.stream().filter(e -> "2".equals(e.getString("declaration"))).collect(Collectors.toMap(
                    k -> k.getDynamicObject("orgid").getLong("id"),
                    v -> orgGrp
            ));
            filterOrgMap.putAll(totalOrgMap);


            // All orgs of every scheme are sent to filterEnableOrg in one query, though only head
            // org ids are looked up in its result.
            List<Long> orgList = orgrow.stream().map(e -> e.getDynamicObject("orgid").getLong("id")).collect(Collectors.toList());
            filterOrgids.addAll(orgList);
        }

        //根据汇总方案组织状态过滤总机构
        List<Long> enableOrgList = filterEnableOrg(filterOrgids, firstDateOfYear);

        // No enabled org at all, so the empty list is returned.
        if (CollectionUtils.isEmpty(enableOrgList)) {
            return enableOrgGroups;
        }

        // Keep the schemes whose head org is enabled. A scheme without a declaration "2" row never
        // enters filterOrgMap and so is never returned; the order follows HashMap iteration, not
        // the load.
        enableOrgGroups = filterOrgMap.entrySet().stream()
                .filter(e -> enableOrgList.contains(e.getKey())).map(Map.Entry::getValue).collect(Collectors.toList());

        return enableOrgGroups;
    }

    /**
     * 获取默认汇总方案
     *
     * @param loginOrgId      当前登录组织Id
     * @param enableOrgGroups 可用的汇总方案
     */
    public static String getDefaultOrgGroup(Long loginOrgId, List<DynamicObject> enableOrgGroups) {
        // Picks the first scheme whose orgrow list contains loginOrgId.
        Optional<DynamicObject> first = enableOrgGroups.stream().filter(d -> {
            DynamicObjectCollection orgrow = d.getDynamicObjectCollection("orgrow");
            Optional<Long> optional = orgrow.stream().map(e -> e.getLong("orgid.id")).filter(f -> f
                    .equals(loginOrgId)).findFirst();
            return optional.isPresent(); //获取当前登录组织所在的汇总方案
        }).findFirst();
        String defaultOrgGroup;
        if (first.isPresent()) {
            defaultOrgGroup = first.get().getString("id");
        } else {
            // Fallbacks: the first usable scheme's id, or the text "0" when the list is empty.
            defaultOrgGroup = EmptyCheckUtils.isNotEmpty(enableOrgGroups) ? enableOrgGroups.get(0).getString("id") : "0";
        }
        return defaultOrgGroup;
    }


    /**
     * 过滤组织状态（比较获取登记注册时间）
     */
    public static List<Long> filterEnableOrg(List<Long> filterOrgids, Date firstDateOfYear) {
        // Returns the taxorg.id of each tax main record for the given orgs whose register time is
        // before firstDateOfYear plus one year; records without a register time are dropped.
        // Example: a register time on the last day of the year counts, one on the first day of the
        // next year does not. A failed or empty lookup yields an empty list.
        List<Long> enableOrgList = new ArrayList<>(filterOrgids.size());

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(filterOrgids);

        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            //过滤组织（登记时间早于次年年初的组织视为可用）
            enableOrgList = result.getData().stream()
                    .filter(d -> d.getDate("registertime") != null && d.getDate("registertime").before(DateUtils.addYear(firstDateOfYear, 1)))
                    .map(d -> d.getLong("taxorg.id")).collect(Collectors.toList());
        }
        return enableOrgList;
    }

    /**
     * 过滤组织状态
     */
    private static List<DynamicObject> filterEnableOrg(List<Long> filterOrgids) {
        // Returns the raw tax main records without the register-time test, so callers can apply
        // that test per period and also read taxorg's entryentity; a failed or empty lookup yields
        // an empty list.
        List<DynamicObject> enableOrgList = new ArrayList<>(filterOrgids.size());

        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(filterOrgids);

        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            enableOrgList = result.getData();
        }
        return enableOrgList;
    }

    /**
     * 获取orgs中的稅務組織
     */
    public static List<Long> getNsztOrg(List<Long> orgs) {
        // Keeps orgs whose bastax_taxorg record has istaxpayer "1"; the returned ids are the org
        // field of those records, and an org with no such record is dropped.
        DynamicObjectCollection nsztOrgList = QueryServiceHelper.query(BASTAX_TAXORG, "org", new QFilter[]{
                new QFilter("org.id", "in", orgs), new QFilter("istaxpayer", "=", "1")
        });
        return nsztOrgList.stream().map(e -> e.getLong("org")).collect(Collectors.toList());

    }

    /**
     * 获取期间所在年度的台账数据
     */
    public static DynamicObjectCollection getPeriodTaxbookData(Date period) {
        // Usable ledger rows of every scheme for the calendar year of period.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        QFilter usableFilter = new QFilter("usable", "=", "1");
        return QueryServiceHelper.query("tccit_branch_share_bill",
                "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt",
                new QFilter[]{dateFilter, usableFilter});

    }


    /**
     * 根据汇总方案获取台账的数据
     */
    public static DynamicObjectCollection getTaxbookData(Date period, Long sumscheme) {
        // Same year window and usable test as getPeriodTaxbookData, limited to one scheme.
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear(period);
        QFilter dateFilter = new QFilter(PERIOD, ">=", firstDateOfYear).and(PERIOD, "<=", lastDateOfYear);
        QFilter sumschemeFilter = new QFilter("sumscheme", "=",sumscheme);
        QFilter usableFilter = new QFilter("usable", "=", "1");

        return QueryServiceHelper.query("tccit_branch_share_bill",
                "id,sumscheme,org,sharerate,refreshtime,declaration,shareid,hbfnszt",
                new QFilter[]{dateFilter, sumschemeFilter, usableFilter});

    }

    public static DynamicObject[] queryOrgGroup(List<Long> orgGroupId) {
        // Returns null for a null or empty id list; otherwise only schemes with the given ids,
        // status "2" and billstatus "C", with the orgrow fields the ledger handlers read.
        if (orgGroupId == null || orgGroupId.isEmpty()) {
            return null;
        }
        return BusinessDataServiceHelper.load("tctb_org_group_latest", "id,orgrow.orgid,orgrow.declaration,orgrow.shareid,orgrow.levelname,orgrow.parentid,participation",
                new QFilter[]{new QFilter("id", "in", orgGroupId), new QFilter("status", "=", "2"), new QFilter("billstatus", "=", "C")});
    }

    public static void orgGroupLatestHandle(String groupId, String operation, String entityNumber) {
        // Lock per scheme id, so two rebuilds of the same scheme do not run while the other holds
        // the lock. If the lock is not obtained within 60 seconds, the call returns without
        // changes.
        DLock lock = DLock.create(groupId);
        try {
            if (!lock.tryLock(60000L)) {
                return;
            }
            List<DynamicObject> saveList = Collections.synchronizedList(new ArrayList<>(16));
            List<DynamicObject> updateList = Collections.synchronizedList(new ArrayList<>(16));
            List<DynamicObject> updateUsableList = Collections.synchronizedList(new ArrayList<>(16));
            // entityNumber names the entity the scheme id is loaded from.
            DynamicObject groupObj = BusinessDataServiceHelper.loadSingle(groupId, entityNumber);
            // All ledger rows of the scheme, of any period and usable state, so rows disabled
            // earlier can be re-enabled.
            DynamicObject[] standingBookData = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectField, new QFilter[]{
                            new QFilter("sumscheme", "=", Long.parseLong(groupId))
                    }
            );
            // A scheme without any ledger row gets nothing created here; newData covers that case
            // by passing an empty row list.
            if (standingBookData.length > 0) {
                orgGroupDataHandle(saveList, updateList, updateUsableList, groupObj, standingBookData, operation);
                dataStorage(saveList, updateList, updateUsableList);
            }
            return;
        } catch (Exception e) {
            LOGGER.error(e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /**
     * Loads the scheme orgs' tax main records once, then reruns the per-period handler for each
     * distinct period among the ledger rows, so every year held in the ledger is rebuilt against
     * the current scheme.
     */
    private static void orgGroupDataHandle(List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList,
                                           DynamicObject groupObj, DynamicObject[] standingBookData, String operation) {
        DynamicObjectCollection orgrows = groupObj.getDynamicObjectCollection("orgrow");
        List<Long> orgGroupOrgList = orgrows.stream().map(orgrow -> orgrow.getDynamicObject("orgid")).map(org -> org.getLong("id")).collect(Collectors.toList());
        List<DynamicObject> enableOrgObjList = filterEnableOrg(orgGroupOrgList);
        Map<Date, List<DynamicObject>> periodGroup = Arrays.stream(standingBookData)
                .collect(Collectors.groupingBy(e -> e.getDate("period")));
        for (Map.Entry<Date, List<DynamicObject>> dateListEntry : periodGroup.entrySet()) {
            Date period = dateListEntry.getKey();
            List<DynamicObject> periodStandingBooks = dateListEntry.getValue();
            orgGroupDataHandle(period, saveList, updateList, updateUsableList, groupObj, periodStandingBooks, enableOrgObjList, orgrows);
        }
    }

    /**
     * Rebuild for one period: numbers the rows, works out which orgs are enabled in the period's
     * year, then queues disabled, new and updated ledger rows in the three lists.
     */
    private static void orgGroupDataHandle(Date period, List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList,
                                           DynamicObject orgGroup, List<DynamicObject> periodStandingBooks, List<DynamicObject> enableOrgObjList, DynamicObjectCollection orgrows) {
        /**************保存汇总方案里组织的汇总序号**************/
        int seq = 0;
        for (DynamicObject orgrow : orgrows) {
            seq++;
            DynamicObject orgObj = orgrow.getDynamicObject("orgid");
            long orgId = orgObj.getLong("id");
            DynamicObject standingBook = periodStandingBooks.stream().filter(e -> e.getLong("org.id") == orgId).findFirst().orElse(null);
            if (standingBook != null) {
                standingBook.set("orgseq", seq);
            }
        }
        /*****************保存汇总方案里组织的汇总序号**************/
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        long groupId = orgGroup.getLong("id");
        boolean participation = orgGroup.getBoolean("participation");
        List<Long> enableOrgids = new ArrayList<>(8);
        //需要变更台账纳税主体的组织
        List<Long> istaxpayerList = new ArrayList<>(8);
        StringBuilder istaxpayerOrgid = new StringBuilder();
        for (DynamicObject object : enableOrgObjList) {
            // Same register-time test as the public filterEnableOrg, redone per period because
            // each period has its own year.
            if (object.getDate("registertime") != null && object.getDate("registertime").before(DateUtils.addYear(firstDateOfYear, 1))) {
                long taxorgid = object.getLong("taxorg.id");
                enableOrgids.add(taxorgid);
                // Orgs whose taxorg's first entryentity row has entry_istaxpayer false go into
                // istaxpayerList. nsztOrgHandler gives them no hbfnszt "1" row, and
                // fnsztOrgHandler uses a non-empty list as its flag.
                if (!object.getDynamicObject("taxorg").getDynamicObjectCollection("entryentity").get(0).getBoolean("entry_istaxpayer")) {
                    istaxpayerList.add(taxorgid);
                    istaxpayerOrgid.append(taxorgid);
                }
            }
        }
        // With no enabled org nothing is queued for this period; the orgseq values set above stay
        // only on the loaded objects.
        if (CollectionUtils.isEmpty(enableOrgids)) {
            return;
        }

        // Scheme rows of enabled orgs, in scheme order; the handlers below number and build rows
        // from this list only.
        List<DynamicObject> orgRowList = orgrows.stream().filter(org -> enableOrgids.contains(org.getDynamicObject("orgid").getLong("id"))).collect(Collectors.toList());

        // Disabling runs first, on rows of orgs no longer enabled. The two handlers after it only
        // touch enabled orgs' rows and the hbfnszt "0" rows.
        deleteNonExistentDataAndUpdate(updateUsableList, participation, enableOrgids, periodStandingBooks);
        nsztOrgHandler(firstDateOfYear, saveList, updateList, updateUsableList, groupId, participation, orgRowList, periodStandingBooks,istaxpayerList);
        fnsztOrgHandler(firstDateOfYear, saveList, updateList, updateUsableList, groupId, orgRowList, periodStandingBooks, istaxpayerList.size() > 0);
    }

    /**
     * Disables every row whose org id is not among the enabled ids. When the head org does not
     * share, it zeroes the rates, income, salary and asset of the first declaration "2" row and
     * sets its billstatus to "A".
     */
    private static void deleteNonExistentDataAndUpdate(List<DynamicObject> updateUsableList, boolean participation, List<Long> orgGroupOrgList, List<DynamicObject> periodStandingBooks) {
        /*------------------删除(合并)的组织置为不可用---------------------*/
        List<DynamicObject> disableList = periodStandingBooks.stream().filter(e -> !orgGroupOrgList.contains(e.getDynamicObject("org").getLong("id"))).collect(Collectors.toList());
        disableList.forEach(e -> e.set("usable", "0"));
        updateUsableList.addAll(disableList);
        /*------------------删除(合并)的组织置为不可用---------------------*/
        /*-----------------总机构不参与分摊，将总机构的分摊数据清零---------------*/
        if (!participation) {
            Optional<DynamicObject> first = periodStandingBooks.stream().filter(o -> "2".equals(o.getString("declaration"))).findFirst();
            if (first.isPresent()) {
                DynamicObject dynamicObject = first.get();
                dynamicObject.set("sharerate", BigDecimal.ZERO);
                dynamicObject.set("initsharerate", BigDecimal.ZERO);
                dynamicObject.set("income", "0");
                dynamicObject.set("salary", "0");
                dynamicObject.set("asset", "0");
                dynamicObject.set("billstatus", "A");
                updateUsableList.add(dynamicObject);
            }
        }
        /*------------------总机构不参与分摊，将总机构的分摊数据清零---------------*/
    }

    private static void nsztOrgHandler(Date firstDateOfYear, List<DynamicObject> saveList, List<DynamicObject> updateList,
                                       List<DynamicObject> updateUsableList, long groupId, boolean participation,
                                       List<DynamicObject> orgrows, List<DynamicObject> periodStandingBooks, List<Long> istaxpayerList) {
        // Existing hbfnszt "1" rows keyed by org id; if two rows share an org, the first is kept
        // and the other is left untouched.
        Map<Long, DynamicObject> inDbMap = periodStandingBooks.stream().filter(s -> Objects.equals("1", s.getString("hbfnszt")))
                .collect(Collectors.toMap(k -> k.getDynamicObject("org").getLong("id"), v -> v, (v1, v2) -> v1));
        // seq counts positions in the enabled-only list, so it can differ from the numbering done
        // in the caller. Example: rows A, B, C with B not enabled: the caller gave C orgseq 3,
        // here C gets 2, and this later value is the one written.
        int seq = 0;
        for (DynamicObject orgrow : orgrows) {
            seq++;
            DynamicObject org = orgrow.getDynamicObject("orgid");
            long orgId = org.getLong("id");

            //需要变更为非纳税主体该字段
            boolean istaxpayer = istaxpayerList.contains(orgId);

            // An org in istaxpayerList with shareid set has its hbfnszt "1" row disabled; without
            // shareid the row is left as it is.
            if (istaxpayer && Boolean.TRUE.equals(orgrow.getBoolean("shareid"))) {
                DynamicObject object = inDbMap.get(orgId);
                if (object != null) {
                    //之前是纳税主体，现在变为非纳税主体，需要将他置为不可用数据
                    object.set("usable", "0");
                    updateUsableList.add(object);
                }
            }


            //总机构或分支机构，且为纳税主体
            String declaration = orgrow.getString("declaration");
            boolean taxpayer = ("2".equals(declaration) || "3".equals(declaration)) && (!istaxpayer);
            if (taxpayer) {
                DynamicObject dyo;
                // A missing row is created with a new id that also serves as billno, dated at the
                // first day of the year. An existing one is re-pointed to this scheme and
                // re-enabled.
                if (!inDbMap.containsKey(orgId)) {
                    dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
                    long longId = DBUtils.getLongId("tccit_branch_share_bill");
                    dyo.set("id", longId);
                    dyo.set("billno", String.valueOf(longId));
                    dyo.set("org", org);
                    dyo.set("sumscheme", groupId);
                    dyo.set("period", firstDateOfYear);
                    dyo.set("billstatus", "A");
                    dyo.set("datastatus", "2");
                    dyo.set("datasource", "1");
                    dyo.set("hbfnszt", "1");
                    dyo.set("usable", "1");
                    dyo.set("orgseq", seq);
                    saveList.add(dyo);
                } else {
                    dyo = inDbMap.get(orgId);
                    dyo.set("sumscheme", groupId);
                    //没有单据编号的重新编号
                    String billno = dyo.getString("billno");
                    if (StringUtil.isBlank(billno)) {
                        dyo.set("billno", dyo.getString("id"));
                    }
                    dyo.set("usable", "1");
                    dyo.set("orgseq", seq);
                    updateList.add(dyo);
                }
                // The fields below are set on both new and existing rows. The objects are already
                // in saveList or updateList, so these later sets still reach the write.
                dyo.set("operator", RequestContext.get().getUserName());
                dyo.set("operatetime", DateUtils.formatHMS(new Date()));
                // taxorg and taxoffice are copied from the org's tax main record; if the lookup
                // fails, the previous values stay.
                TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
                if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
                    dyo.set("taxorg", result.getData().get("taxorg.id"));
                    dyo.set("taxoffice", result.getData().get("taxoffice.id"));
                }
                dyo.set("shareid", orgrow.get("shareid"));
                dyo.set("participation", participation);
                dyo.set("refreshtime", new Date());
                // Both paths here hold hbfnszt "1", so declaration is always copied from the
                // scheme row.
                if (Objects.equals("1", dyo.get("hbfnszt"))) {
                    dyo.set("declaration", orgrow.get("declaration"));
                }
            }

        }

    }


    private static void fnsztOrgHandler(Date firstDateOfYear, List<DynamicObject> saveList, List<DynamicObject> updateList,
                                        List<DynamicObject> updateUsableList, long groupId, List<DynamicObject> orgrows,
                                        List<DynamicObject> periodStandingBooks, Boolean istaxpayer) {
        // Existing hbfnszt "0" rows, the ones named with the independent production and operation
        // department format.
        List<DynamicObject> collect = periodStandingBooks.stream().filter(s -> Objects.equals("0", s.get("hbfnszt"))).collect(Collectors.toList());
        // The scheme's declaration "2" row supplies the org and the name used for those rows;
        // without one no row is created, and existing ones keep their orgseq.
        Optional<DynamicObject> declaration = orgrows.stream().filter(s -> Objects.equals("2", s.get("declaration"))).findFirst();
        String firstLevelOrgName = "";
        if (declaration.isPresent()) {
            firstLevelOrgName = declaration.get().getString("orgid.name");
        }
        BranchShareDialogService branchShareDialogService = new BranchShareDialogService();
        //独立部门需要自身为纳税主体才生成数据
        if (istaxpayer && CollectionUtils.isEmpty(collect)) {
            if (declaration.isPresent()) {
                DynamicObject object = declaration.get();
                //查询独立生产部门的汇总序号
                int orgseq = 1;  //默认
                DynamicObjectCollection collection1 = new DynamicObjectCollection();
                collection1.addAll(orgrows);
                // orgseq is the 1-based position in orgRowList of the first org returned by
                // getIndependentAndSubOrgSingle; if it returns nothing, or an org not in the list,
                // the default 1 stays.
                List<Long> orgs = branchShareDialogService.getIndependentAndSubOrgSingle(collection1, firstDateOfYear);
                if (!orgs.isEmpty()) {
                    long xtorgId = orgs.get(0);
                    DynamicObject xtorg = orgrows.stream().filter(e -> e.getLong("orgid.id") == xtorgId).findFirst().orElse(null);
                    if (xtorg != null) {
                        orgseq = orgrows.indexOf(xtorg) + 1; //汇总序号
                    }
                }
                buildObject(firstDateOfYear, saveList, groupId, object, firstLevelOrgName, orgseq);
            }
        } else if (CollectionUtils.isNotEmpty(collect)) {
            // Every existing hbfnszt "0" row is renamed, numbered and re-enabled, whatever the
            // flag.
            for (DynamicObject dynamicObject : collect) {
                if (declaration.isPresent()) {
                    //在保存的时候，查询独立生产部门的汇总序号
                    int orgseq = 1;  //默认
                    DynamicObjectCollection collection1 = new DynamicObjectCollection();
                    collection1.addAll(orgrows);
                    List<Long> orgs = branchShareDialogService.getIndependentAndSubOrgSingle(collection1, firstDateOfYear);
                    if (!orgs.isEmpty()) {
                        long xtorgId = orgs.get(0);
                        DynamicObject xtorg = orgrows.stream().filter(e -> e.getLong("orgid.id") == xtorgId).findFirst().orElse(null);
                        if (xtorg != null) {
                            orgseq = orgrows.indexOf(xtorg) + 1; //汇总序号
                        }
                    }

                    dynamicObject.set("orgseq", orgseq);   //汇总序号
                }
                dynamicObject.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[]{}), firstLevelOrgName));
                dynamicObject.set("refreshtime", new Date());
                dynamicObject.set("usable", "1");
                dynamicObject.set("operator", RequestContext.get().getUserName());
                dynamicObject.set("operatetime", DateUtils.formatHMS(new Date()));
                updateList.add(dynamicObject);
            }
        }

        //如果独立部门不再是纳税主体了，需要将他置为不可用
        if (!istaxpayer && collect.size() > 0) {
            DynamicObject object = collect.get(0);
            object.set("usable", "0");
            updateUsableList.add(object);
        }

    }

    /**
     * Creates the hbfnszt "0" row for the head org, with declaration "3", usable "1" and the
     * department name format. It is added to saveList before its last fields are set; those later
     * sets still reach the saved object because the list holds the same reference.
     */
    private static void buildObject(Date firstDateOfYear, List<DynamicObject> saveList, long groupId, DynamicObject object, String firstLevelOrgName, int orgseq) {
        DynamicObject org;
        org = object.getDynamicObject("orgid");
        DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tccit_branch_share_bill");
        long longId = DBUtils.getLongId("tccit_branch_share_bill");
        dyo.set("id", longId);
        dyo.set("billno", String.valueOf(longId));
        dyo.set("org", org);
        dyo.set("sumscheme", groupId);
        dyo.set("period", firstDateOfYear);
        dyo.set("billstatus", "A");
        dyo.set("datastatus", "2");
        dyo.set("datasource", "1");
        dyo.set("hbfnszt", "0");
        dyo.set("refreshtime", new Date());
        saveList.add(dyo);

        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(org.getLong("id"));
        if (result.isSuccess() && EmptyCheckUtils.isNotEmpty(result.getData())) {
            dyo.set("taxorg", result.getData().get("taxorg.id"));
            dyo.set("taxoffice", result.getData().get("taxoffice.id"));
        }
        dyo.set("declaration", "3");
        dyo.set("usable", "1");
        dyo.set("shareid", object.get("shareid"));
        dyo.set("orgname", String.format(ResManager.loadKDString("%s（独立生产经营部门）", "BranchShareListPlugin_4", "taxc-tccit", new Object[]{}), firstLevelOrgName));
        dyo.set("operator", RequestContext.get().getUserName());
        dyo.set("operatetime", DateUtils.formatHMS(new Date()));
        dyo.set("orgseq", orgseq);//汇总序号
    }


    /**
     * Builds or refreshes ledger rows for the comma-separated scheme ids in currentNode against
     * the year of period; each id must parse as a long.
     */
    public static void newData(String currentNode, Date period) {
        Date firstDateOfYear = DateUtils.getFirstDateOfYear(period);
        Date lastDateOfYear = DateUtils.getLastDateOfYear1(period);
        List<Long> nodeList = Arrays.stream(currentNode.split(",")).map(Long::parseLong).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }
        // Rows of these schemes in the year, in any usable state, grouped by scheme id below.
        DynamicObject[] standingBookData = BusinessDataServiceHelper.load("tccit_branch_share_bill", selectField, new QFilter[]{
                        new QFilter("sumscheme", "in", nodeList),
                        new QFilter("period", ">=", firstDateOfYear).and("period", "<=", lastDateOfYear)
                }
        );
        Map<Long, List<DynamicObject>> periodGroup = Arrays.stream(standingBookData)
                .collect(Collectors.groupingBy(e -> e.getDynamicObject("sumscheme").getLong("id")));
        List<DynamicObject> saveList = Collections.synchronizedList(new ArrayList<>(16));
        List<DynamicObject> updateList = Collections.synchronizedList(new ArrayList<>(16));
        List<DynamicObject> updateUsableList = Collections.synchronizedList(new ArrayList<>(16));

        // Only schemes with status "2" and billstatus "C" are processed. A scheme with no rows
        // gets an empty list, so each of its enabled taxpayer orgs gets a new row.
        DynamicObject[] orgGroups = queryOrgGroup(nodeList);
        for (DynamicObject orgGroup : orgGroups) {
            DynamicObjectCollection orgrows = orgGroup.getDynamicObjectCollection("orgrow");
            List<Long> orgGroupOrgList = orgrows.stream().map(orgrow -> orgrow.getDynamicObject("orgid")).map(org -> org.getLong("id")).collect(Collectors.toList());
            List<DynamicObject> enableOrgObjList = filterEnableOrg(orgGroupOrgList);
            // Unlike orgGroupLatestHandle, every row is handled under the given period, so that
            // period's year decides the register-time test and the period of new rows.
            orgGroupDataHandle(period, saveList, updateList, updateUsableList, orgGroup, periodGroup.getOrDefault(orgGroup.getLong("id"), new ArrayList<>()), enableOrgObjList, orgrows);
        }
        // One write for all schemes, so they commit or roll back together.
        dataStorage(saveList, updateList, updateUsableList);
    }

    /**
     * Writes new rows, then updates, then disabled rows, inside one TX.required transaction.
     * updateUsableList goes last, so its usable "0" overrides a "1" queued for the same object in
     * updateList. An exception marks the transaction for rollback and is logged, not rethrown.
     */
    private static void dataStorage(List<DynamicObject> saveList, List<DynamicObject> updateList, List<DynamicObject> updateUsableList) {
        try (TXHandle handle = TX.required()) {
            try {
                if (CollectionUtils.isNotEmpty(saveList)) {
                    LOGGER.info(String.format("BranchTaxbookBusinessService: 新增数据id：%s", saveList.stream().map(e -> e.getString("id")).collect(Collectors.joining(","))));
                    SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(updateList)) {
                    LOGGER.info(String.format("BranchTaxbookBusinessService: 修改数据，及usable状态：%s", updateList.stream().map(e -> e.getString("id") + "-" + e.getString("usable")).collect(Collectors.joining(","))));
                    SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
                }
                if (CollectionUtils.isNotEmpty(updateUsableList)) {
                    LOGGER.info(String.format("BranchTaxbookBusinessService: 置为不可用数据，及usable状态：%s", updateUsableList.stream().map(e -> e.getString("id") + "-" + e.getString("usable")).collect(Collectors.joining(","))));
                    SaveServiceHelper.update(updateUsableList.toArray(new DynamicObject[0]));
                }
            } catch (Exception e) {
                handle.markRollback();
                LOGGER.error("dataStorage error", e);
            }
        }

    }

}
