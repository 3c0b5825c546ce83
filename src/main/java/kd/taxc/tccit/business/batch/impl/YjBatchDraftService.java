/*
 * Builds the quarterly enterprise income tax policy and draft header for one org and period.
 * createPolicyNew takes the seasonal-policy defaults, the previous period's policy and the
 * declaring type, and has contractPolicy assemble a fresh policy from ratios, registration fields,
 * qualifications, the scheme tree and income items. It then deletes the period's old policy and
 * saves the new one. createDraftMain finds or creates the status draft and numbers it once. Every
 * lookup and write is keyed by getDraftPurpose and every bill number by getNumberPrefix, which
 * subclasses such as the accrual service override.
 */
package kd.taxc.tccit.business.batch.impl;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.taxc.tccit.extpoint.IseasonalPolicyInitFpblService;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.pojo.DataResultVo;
import kd.taxc.tccit.business.pojo.InitSeasonalPolicyVo;
import kd.taxc.tccit.business.policy.SeasonalPolicyService;
import kd.taxc.tccit.business.rule.RuleService;
import kd.taxc.tccit.common.enums.RuleTypeEnum;

/**
 * The quarterly prepayment draft ("nssb") of a batch: the seasonal policy of the period, built as
 * the policy page builds it on first open (tax registration card, scheme tree, income items,
 * headcounts, share ratios), and the draft header.
 */
public class YjBatchDraftService implements IBatchDraftService {
    /**
     * Declaring types that make the org collect a scheme. With one of these the policy gets the
     * member tree and the income items of all collected orgs.
     */
    private static final List<String> GROUP_TYPES = Arrays.asList("210", "220", "230");

    /** The draft purpose of the policies and drafts this service writes. */
    protected String getDraftPurpose() {
        // One value keys the policy queries, deletes, rule lookups and draft headers alike. A
        // subclass keeps them all in step by overriding only this method.
        return "nssb";
    }

    /**
     * The previous period must have a draft with its policy, or a filed quarterly return with the
     * headcount; otherwise the headcount has to be entered on the draft page first.
     */
    @Override
    public DataResultVo isExistLastData(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        InitSeasonalPolicyVo vo = SeasonalPolicyService.initSeasonalPolicy(orgId, startDate, endDate, getDraftPurpose());
        // Only the existsPreviousDraft flag of the defaults is read. Boolean.TRUE.equals makes a
        // null flag fail the check just like false.
        if (!Boolean.TRUE.equals(vo.getExistsPreviousDraft())) {
            return DataResultVo.fail(ResManager.loadKDString("请前往底稿编制界面录入“从业人数”。", "YjBatchDraftService_0", "taxc-tccit", new Object[0]));
        }
        return DataResultVo.ok();
    }

    /** Replaces the period's policy by a new one; data: the saved policy. */
    @Override
    public DataResultVo createPolicyNew(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        InitSeasonalPolicyVo vo = SeasonalPolicyService.initSeasonalPolicy(orgId, startDate, endDate, getDraftPurpose());
        // The previous period's policy of the same purpose, which may be null. It supplies share
        // ratios only when the extension point gives none.
        DynamicObject lastPolicy = SeasonalPolicyService.getPolicy(orgId, lastStartDate, lastEndDate, getDraftPurpose());
        // The declaring type is resolved once here and used both for the ratio lookup and for
        // choosing between the scheme tree and the org alone.
        DynamicObject policy = contractPolicy(vo, orgId, startDate, endDate, lastPolicy, initDeclareCompanyType(orgId, endDate));
        // The old policy is deleted only after the new one is built, just before the save, so a
        // rebuild replaces the period's policy instead of adding another.
        SeasonalPolicyService.delete(String.valueOf(orgId), DateUtils.format(startDate), DateUtils.format(endDate), getDraftPurpose());
        // The result has an empty message and the saved policy as its data.
        return DataResultVo.success("", SaveServiceHelper.save(new DynamicObject[]{policy})[0]);
    }

    /** The declaring type of the org's first scheme row in force at the period end; "100" outside any scheme. */
    public String initDeclareCompanyType(long orgId, Date endDate) {
        DynamicObjectCollection rows = OrgGroupService.getOrgGroup(String.valueOf(orgId), DateUtils.format(endDate), "qysds", "2");
        // Only the first scheme row is used, so with several rows the order returned by
        // OrgGroupService decides the type.
        return rows.isEmpty() ? "100" : rows.get(0).getString("kdqjyqylx");
    }

    /**
     * A new (unsaved) seasonal policy of the org and period. The share ratios of a sharing head
     * office come from the ratio extension point, else from the previous policy.
     */
    public DynamicObject contractPolicy(InitSeasonalPolicyVo vo, long orgId, Date startDate, Date endDate, DynamicObject lastPolicy, String declareType) {
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(SeasonalPolicyService.SEASONAL_POLICY);
        String org = String.valueOf(orgId);
        policy.set("orgid", orgId);
        policy.set("startdate", startDate);
        policy.set("enddate", endDate);
        policy.set("status", "1");
        policy.set("draftpurpose", getDraftPurpose());
        policy.set("declaretype", declareType);
        // taxperiod is set only when start and end fall in the same month number. A period from
        // January to March therefore leaves it empty.
        if (DateUtils.getMonthOfDate(startDate) == DateUtils.getMonthOfDate(endDate)) {
            policy.set("taxperiod", startDate);
        }
        policy.set("illegal", vo.getIllegal());
        policy.set("levytype", vo.getLevytype());
        policy.set("residenttype", vo.getResidenttype());
        // The collection way and taxable income rate are copied only when residenttype is jmqy and
        // levytype is hdzs; otherwise they stay unset.
        if ("jmqy".equals(vo.getResidenttype()) && "hdzs".equals(vo.getLevytype())) {
            policy.set("checkcollectway", vo.getCheckcollectway());
            policy.set("taxableincomerate", vo.getTaxableincomerate());
        }
        policy.set("yjprofitslogic", vo.getYjprofitslogic());
        policy.set("prepaytype", vo.getPrepaytype());
        policy.set("sospersonnum", vo.getSospersonnum());
        policy.set("eospersonnum", vo.getEospersonnum());
        setShareRatios(policy, org, startDate, endDate, declareType, lastPolicy);
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(org);
        // A missing registration leaves the registration fields and qualifications empty instead
        // of failing the build.
        if (taxMain != null) {
            for (String field : new String[]{"registertype", "codeandname", "accountingstandards"}) {
                policy.set(field, taxMain.get(field));
            }
            copyAptitudes(taxMain, policy, startDate, endDate);
        }
        // suittype is kept only when a type "1" (software and IC) qualification was copied, so
        // this step must run after copyAptitudes.
        policy.set("suittype", policy.getDynamicObjectCollection("apitudeentryentity").stream()
                .anyMatch(a -> "1".equals(a.getString("apitudetype"))) ? vo.getSuittype() : null);
        List<Long> orgIds = Collections.singletonList(orgId);
        // For a collecting type, the income rules of every collected org count and the policy gets
        // the member tree. Any other type keeps the org alone and a flat, empty tree.
        if (GROUP_TYPES.contains(declareType)) {
            orgIds = OrgUtils.queryOrgGroupDetailForCollectedOrg("qysds", org, DateUtils.format(endDate)).stream()
                    .map(r -> r.getLong("orgid")).collect(Collectors.toList());
            fillTree(policy, org, endDate);
        }
        // Income rules are read with the policy's levy type and purpose, so the item list follows
        // both.
        fillItemChoices(policy, orgIds, vo.getLevytype());
        return policy;
    }

    private void setShareRatios(DynamicObject policy, String org, Date startDate, Date endDate, String declareType, DynamicObject lastPolicy) {
        DynamicObject row = DeclareCompanyTypeService.getOrgGroup(org, DateUtils.format(endDate));
        Map<String, BigDecimal> ratios = new HashMap<>();
        // Only a scheme row with declare "2" and share "true" gets ratios. Every other org ends
        // with zero in all three ratio fields.
        if (row != null && "2".equals(row.getString("declare")) && "true".equals(row.getString("share"))) {
            List<Map<String, BigDecimal>> found = SeasonalPolicyService.getInitFpbl().callReplaceIfPresent((IseasonalPolicyInitFpblService s) ->
                    s.initFpbl(org, DateUtils.format(startDate), DateUtils.format(endDate), declareType, getDraftPurpose()));
            // Only the first answer of the extension point is checked. When it is missing or null,
            // the previous policy's ratios are used instead.
            if (!found.isEmpty() && found.get(0) != null) {
                ratios = found.get(0);
            } else if (lastPolicy != null) {
                for (String key : new String[]{"zjgftbl", "czjzfpbl", "qbfzjgftbl"}) {
                    ratios.put(key, lastPolicy.getBigDecimal(key));
                }
            }
        }
        // Keys missing from the ratio map default to zero, so a partial map from the extension
        // still sets all three fields.
        for (String key : new String[]{"zjgftbl", "czjzfpbl", "qbfzjgftbl"}) {
            policy.set(key, ratios.getOrDefault(key, BigDecimal.ZERO));
        }
    }

    /** The registration's qualifications whose validity overlaps the period. */
    static void copyAptitudes(DynamicObject taxMain, DynamicObject policy, Date startDate, Date endDate) {
        DynamicObjectCollection target = policy.getDynamicObjectCollection("apitudeentryentity");
        for (DynamicObject a : taxMain.getDynamicObjectCollection("apitudeentryentity")) {
            Date from = a.getDate("apitudestartdate");
            Date to = a.getDate("apitudeenddate");
            // A qualification is skipped only when it starts after the period or ends before it. A
            // missing date counts as open, so a card with neither date is always copied.
            if ((from != null && from.after(endDate)) || (to != null && to.before(startDate))) {
                continue;
            }
            DynamicObject row = target.addNew();
            for (String field : new String[]{"apitudetype", "companytype", "yxsy", "prioritytion", "apitudestartdate", "apitudeenddate", "profitmyear", "profittype"}) {
                row.set(field, a.get(field));
            }
        }
    }

    /** The scheme's member tree (parents before children), as the policy page builds it. */
    private static void fillTree(DynamicObject policy, String org, Date endDate) {
        DynamicObjectCollection members = OrgGroupService.getOrgGroupDynamicObjects(org, DateUtils.format(endDate), "qysds", "2");
        // Ids are generated up front so that a child row can point at its parent's new id before
        // anything is saved.
        long[] pks = DBServiceHelper.genLongIds("tccit_seasonal_policy.treeentryentity", members.size());
        Map<Long, Long> idByRow = new HashMap<>();
        DynamicObjectCollection tree = policy.getDynamicObjectCollection("treeentryentity");
        for (int i = 0; i < members.size(); i++) {
            DynamicObject m = members.get(i);
            // Maps each scheme row id to its new tree id. A parent must appear before its
            // children, or idByRow.get returns null and the child gets no parent.
            idByRow.put(m.getLong("orgrow.id"), pks[i]);
            DynamicObject row = tree.addNew();
            row.set("id", pks[i]);
            // The first member is always the root, whatever its own pid. For example, members A
            // and then B with pid A give B a pid equal to A's generated id.
            row.set("pid", i == 0 ? null : idByRow.get(m.getLong("orgrow.pid")));
            row.set("taxorg", m.getLong("orgrow.orgid"));
            row.set("declaration", m.getString("declare"));
            row.set("shareid", m.getString("share"));
            row.set("kdqjyqylx", m.getString("kdqjyqylx"));
        }
    }

    /** One row per income item of the orgs' enabled income rules (type by the item number). */
    private void fillItemChoices(DynamicObject policy, List<Long> orgIds, String levytype) {
        List<DynamicObject> rules = RuleService.getSharingAndOrgRules(orgIds, null, RuleTypeEnum.INCOME, Boolean.FALSE, getDraftPurpose(), levytype)
                .getOrDefault(RuleTypeEnum.INCOME, Collections.emptyList());
        Set<Long> seen = new HashSet<>();
        DynamicObjectCollection items = policy.getDynamicObjectCollection("itemchoiceentity");
        for (DynamicObject rule : rules) {
            DynamicObject item = rule.getDynamicObject("itemchoicename");
            // Items are de-duplicated by id across all rules and orgs, keeping the first one seen.
            // Rules without an item are skipped.
            if (item != null && seen.add(item.getLong("id"))) {
                String number = item.getString("number");
                DynamicObject row = items.addNew();
                row.set("itemchoiceid", item.getLong("id"));
                // The type comes from the number prefix: JJSR gives "2", SD or YJ-SDJM2021 gives
                // "3", anything else "1". For example, SD01 gives "3" and ABC gives "1".
                row.set("type", number.startsWith("JJSR") ? "2" : number.startsWith("SD") || number.startsWith("YJ-SDJM2021") ? "3" : "1");
            }
        }
    }

    /**
     * The period's draft header, created (step 1, saved "A", numbered prefix-yyyyMM-id) when the
     * period has none; a blank template type is the quarterly draft.
     */
    @Override
    public DynamicObject createDraftMain(Long orgId, String templateType, Date startDate, Date endDate) {
        // A null or empty template type means the quarterly draft_qysdsjb.
        String type = templateType == null || templateType.isEmpty() ? "draft_qysdsjb" : templateType;
        String org = String.valueOf(orgId), start = DateUtils.format(startDate), end = DateUtils.format(endDate);
        DynamicObject draft = StatusUtils.queryOne(type, org, start, end, getDraftPurpose());
        if (draft == null) {
            Long accountOrg = new DeclareHelperService().getDefaultAccountOrg(orgId);
            // A new header starts at step "1", unlike the annual service, which marks every step.
            // A zero accounting org is passed as null.
            draft = StatusUtils.createStatus(type, org, start, end, "1", getDraftPurpose(), accountOrg == 0L ? null : String.valueOf(accountOrg));
        }
        // The bill is loaded even for an existing header, so a header created without a number
        // still gets one here.
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(draft.get("id"), StatusUtils.entity(getDraftPurpose()));
        // Numbering happens once, and a header that already has a billno keeps its number and
        // type. For example, prefix CIT-, dgType X, an end date in March of year Y and pk 55 give
        // CIT-X-Y03-55.
        if (bill.getString("billno") == null || bill.getString("billno").isEmpty()) {
            String dgType = DeclareCompanyTypeService.getDgType(org, end, "seasonal");
            bill.set("type", dgType);
            bill.set("billno", getNumberPrefix() + dgType + "-" + DateUtils.format(endDate, "yyyyMM") + "-" + bill.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
        // Returns the loaded bill; when it was numbered, this is the same instance that was just
        // saved.
        return bill;
    }

    /**
     * Prefix of the draft bill number, overridden by the accrual service.
     */
    protected String getNumberPrefix() {
        return "CIT-";
    }
}
