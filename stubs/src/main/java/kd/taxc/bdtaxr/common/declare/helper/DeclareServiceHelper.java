// Stand-in for the tax base module's DeclareServiceHelper: declaration helpers. setAccrualPlanId
// links an accrual draft ("sjjt") to the org's accrual plan in force over the period (entity
// tpo_accrual_plan: org, startdate, enddate, possibly open-ended); other drafts have no plan.
package kd.taxc.bdtaxr.common.declare.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareServiceHelper {
    /** A new number for a declaration-side bill of the entity (the entity's running number). */
    public static String generateSBBNo(String entity) {
        return CodeRuleServiceHelper.getNumber(entity, null, null);
    }

    public static void setAccrualPlanId(String orgid, String startDate, String endDate, String draftpurpose, DynamicObject draft) {
        if (!"sjjt".equals(draftpurpose)) {
            return;
        }
        DynamicObject plan = QueryServiceHelper.queryOne("tpo_accrual_plan", "id", new QFilter[] {
                new QFilter("org", "=", Long.parseLong(orgid)), new QFilter("startdate", "<=", DateUtils.stringToDate(startDate)),
                new QFilter("enddate", ">=", DateUtils.stringToDate(endDate)).or(new QFilter("enddate", "is null", null))});
        draft.set("accrualplan", plan == null ? 0L : plan.getLong("id"));
    }

    /** The id of the template of the request's template type (tpo_template.number); null when there is none. */
    public static Long getTemplateId(kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel request) {
        DynamicObject t = QueryServiceHelper.queryOne("tpo_template", "id", new QFilter[] {new QFilter("number", "=", request.getTemplateType())});
        return t == null ? null : t.getLong("id");
    }
}
