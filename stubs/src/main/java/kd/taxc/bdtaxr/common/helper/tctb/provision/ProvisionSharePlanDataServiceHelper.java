// Stand-in for the tax base module's ProvisionSharePlanDataServiceHelper: the provision (accrual)
// share plans of orgs, read from the seeded plan rows (tctb_provision_shareplan: org, taxcategory,
// taxsystem, startdate, enddate, entry ruleentity.rule -> tctb_provision_rule: booktype, enable,
// cycle). One row per plan rule, with the rule's fields as "ruleentity.rule.<field>".
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionSharePlanDataServiceHelper {
    /** Plans of the orgs for the tax category and system whose validity overlaps [start, end]. */
    public static TaxResult<DynamicObjectCollection> queryProvisionSharePlanByOrgIdsAndCategoryIdAndDateRange(
            List<Long> orgIds, Long categoryId, Long taxsystem, Date start, Date end) {
        QFilter validFrom = new QFilter("startdate", "<=", end);
        QFilter validTo = new QFilter("enddate", ">=", start).or(new QFilter("enddate", "is null", null));
        return TaxResult.ok(QueryServiceHelper.query("tctb_provision_shareplan",
                "id,org,ruleentity.rule.booktype,ruleentity.rule.enable,ruleentity.rule.cycle",
                new QFilter[]{new QFilter("org", "in", orgIds), new QFilter("taxcategory", "=", categoryId),
                        new QFilter("taxsystem", "=", taxsystem), validFrom, validTo}));
    }
}
