/*
 * Produces the annual enterprise income tax policy confirmation and draft header for one org and
 * year. createPolicy gathers data from the tax registration and the qysds summary scheme into a
 * new policy, clears the year's existing confirmation, then saves. createDraftMain finds or
 * creates the nssb status draft and numbers it. Subclasses change only the declaration kind given
 * to an org that stands outside any scheme.
 */
package kd.taxc.tccit.business.batch.impl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.batch.DeclareHelperService;
import kd.taxc.tccit.business.batch.IBatchDraftService;
import kd.taxc.tccit.business.declare.DeclareCompanyTypeService;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearPolicyService;

/**
 * The annual working paper of a batch: the year's policy confirmation, built as the policy page
 * builds it on first open, and the draft header (generated through every step, as one-key
 * generation does).
 */
public class HjBatchDraftService implements IBatchDraftService {
    /**
     * Every annual draft is looked up and written under this purpose, so drafts of other purposes
     * in the same period are not seen here.
     */
    private static final String PURPOSE = "nssb";

    @Override
    public Boolean draftIsExists(Long orgId, String templateType, Date startDate, Date endDate) {
        // A draft exists when there is a status record for the exact template, org, formatted
        // start and end dates, and purpose.
        return StatusUtils.queryOne(templateType, String.valueOf(orgId), DateUtils.format(startDate), DateUtils.format(endDate), PURPOSE) != null;
    }

    /**
     * Replaces the year's policy confirmation by a new one from the tax registration (declaring
     * type, qualifications, scheme tree); null when the org has no registration.
     */
    @Override
    public DynamicObject createPolicy(Long orgId, Date startDate, Date endDate, Date lastStartDate, Date lastEndDate) {
        String org = String.valueOf(orgId);
        DynamicObject taxMain = OrgGroupService.loadTaxMainByOrgId(org);
        // Without a registration nothing is cleared or saved, so the year's old confirmation stays
        // in place.
        if (taxMain == null) {
            return null;
        }
        DynamicObject policy = BusinessDataServiceHelper.newDynamicObject(YearPolicyService.POLICY_CONFIRM);
        policy.set("orgid", orgId);
        policy.set("startdate", startDate);
        policy.set("enddate", endDate);
        policy.set("status", "1");
        policy.set("illegal", taxMain.getBoolean("restrictbanindustry"));
        DynamicObjectCollection rows = OrgGroupService.getOrgGroup(org, DateUtils.format(endDate), "qysds", "2");
        // The declaring type is taken from the first scheme row of kind "2" at the year end.
        // Outside any scheme it falls back to "100".
        policy.set("declaretype", rows.isEmpty() ? "100" : rows.get(0).getString("kdqjyqylx"));
        for (String field : new String[]{"registertype", "codeandname", "accountingstandards"}) {
            policy.set(field, taxMain.get(field));
        }
        // Only qualifications that overlap the year are copied, by the same rule the quarterly
        // policy uses.
        YjBatchDraftService.copyAptitudes(taxMain, policy, startDate, endDate);
        DynamicObjectCollection tree = policy.getDynamicObjectCollection("treeentryentity");
        DynamicObjectCollection members = OrgGroupService.getOrgGroupDynamicObjects(org, DateUtils.format(endDate), "qysds", "2");
        // An org with no scheme members gets a one-row tree of itself. That row carries
        // getOwnDeclaration and the kdqjyqylx of the first scheme row, if any.
        if (members.isEmpty()) {
            DynamicObject row = tree.addNew();
            row.set("taxorg", orgId);
            row.set("declaration", getOwnDeclaration());
            row.set("kdqjyqylx", rows.isEmpty() ? null : rows.get(0).getString("kdqjyqylx"));
        }
        // Otherwise each scheme member becomes a tree row. No pid is set here, so the annual tree
        // stays flat, unlike the quarterly fillTree.
        for (DynamicObject member : members) {
            DynamicObject row = tree.addNew();
            row.set("taxorg", member.getLong("orgrow.orgid"));
            row.set("declaration", member.getString("declare"));
            row.set("kdqjyqylx", member.getString("kdqjyqylx"));
        }
        // The year's confirmation is cleared only after the new policy is fully built. An
        // exception while building therefore leaves the old confirmation untouched.
        YearPolicyService.clearCurrentPeriod(orgId, startDate, endDate);
        // Returns the policy as returned by the save.
        return SaveServiceHelper.save(new DynamicObject[]{policy})[0];
    }

    /** The declaration kind of an org that collects no scheme: an independent payer. */
    protected String getOwnDeclaration() {
        return "1";
    }

    /** The period's draft header, created (all steps, saved "A", numbered CIT-type-yyyyMM-id) when the period has none. */
    @Override
    public DynamicObject createDraftMain(Long orgId, String templateType, Date startDate, Date endDate) {
        String org = String.valueOf(orgId), start = DateUtils.format(startDate), end = DateUtils.format(endDate);
        // An existing header is returned as it is; only a newly created header gets a type and a
        // number.
        DynamicObject draft = StatusUtils.queryOne(templateType, org, start, end, PURPOSE);
        if (draft == null) {
            Long accountOrg = new DeclareHelperService().getDefaultAccountOrg(orgId);
            // The step count is the size of the annual step list, so a new draft is marked as past
            // every step. A zero accounting org is passed as null.
            draft = StatusUtils.createStatus(templateType, org, start, end, String.valueOf(TaxStepsConstant.getTccitYear().size()), PURPOSE,
                    accountOrg == 0L ? null : String.valueOf(accountOrg));
            // The bill is reloaded by the new status id from the purpose's entity, so its pk can
            // go into the number.
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(draft.get("id"), StatusUtils.entity(PURPOSE));
            String dgType = DeclareCompanyTypeService.getDgType(org, end, "year");
            bill.set("type", dgType);
            // For example, dgType X, an end date in December of year Y and pk 123 give
            // CIT-X-Y12-123.
            bill.set("billno", "CIT-" + dgType + "-" + DateUtils.format(endDate, "yyyyMM") + "-" + bill.getPkValue());
            return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
        }
        return draft;
    }
}
