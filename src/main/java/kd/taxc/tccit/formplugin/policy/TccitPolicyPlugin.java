/*
 * Loads the annual policy confirmation page and builds its org tree from the income-tax group
 * members at the period end. Page creation passes the org and period to the base initialisation,
 * which then calls initCustom. As a one-key-generation engine, deleteData clears the confirmation
 * of the org and period through YearPolicyService.
 */
package kd.taxc.tccit.formplugin.policy;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tccit.business.org.OrgGroupService;
import kd.taxc.tccit.business.policy.YearPolicyService;

/**
 * 年度政策确认 (tccit_policy_confirm): the annual policy page of the year draft, filled from the tax
 * main data on first open, with the year's org tree; as an engine of one-key generation it clears
 * the year's confirmation of the org and period.
 */
public class TccitPolicyPlugin extends AbstractPolicyPlugin {
    private static final String TREE = "treeentryentity";

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Without an orgid parameter the org is "0".
        String orgid = customParams.get("orgid") != null ? String.valueOf(customParams.get("orgid")) : "0";
        // The policy-confirm type, org and period drive the common initialisation, which in turn
        // calls initCustom to build the org tree.
        initCommonData(YearPolicyService.POLICY_CONFIRM, orgid, (String) customParams.get("skssqq"), (String) customParams.get("skssqz"), Boolean.TRUE);
    }

    /**
     * The org tree: every member of the org's audited enterprise-income-tax group at the period end
     * (the org itself first when it is the aggregator), else the org alone as an independent payer.
     */
    @Override
    public void initCustom(String orgid, String startDate, String endDate, DynamicObject dTctb) {
        // The tree is emptied first, so running the initialisation again does not duplicate org
        // rows.
        getModel().deleteEntryData(TREE);
        DynamicObjectCollection members = OrgGroupService.getOrgGroupDynamicObjects(orgid, endDate, "qysds", "2");
        // With no group members, one row holds the org itself with declaration type "1".
        if (members.isEmpty()) {
            int row = getModel().createNewEntryRow(TREE);
            getModel().setValue("taxorg", Long.parseLong(orgid), row);
            getModel().setValue("declaration", "1", row);
            return;
        }
        for (DynamicObject member : members) {
            int row = getModel().createNewEntryRow(TREE);
            getModel().setValue("taxorg", member.getLong("orgrow.orgid"), row);
            // Each member keeps its own declaration type and cross-region type from the group
            // record.
            getModel().setValue("declaration", member.getString("declare"), row);
            getModel().setValue("kdqjyqylx", member.getString("kdqjyqylx"), row);
        }
    }

    @Override
    public void deleteData(EngineModel model) {
        // The model's dates are strings; they are parsed before the period is cleared.
        YearPolicyService.clearCurrentPeriod(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()),
                DateUtils.stringToDate(model.getEndDate()));
    }
}
