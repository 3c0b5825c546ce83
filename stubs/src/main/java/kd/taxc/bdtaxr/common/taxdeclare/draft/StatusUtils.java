// Stand-in for the tax base module's StatusUtils: the draft main bill of a template type, org and
// period. Drafts for filing ("nssb", the default) are kept in tctb_draft_main (startdate,
// enddate), accrual drafts ("sjjt") in tpo_declare_main_tsd (skssqq, skssqz). billstatus is
// A/B/C (saved/submitted/audited); status is the wizard step reached.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tccit.common.DeclareCompanyTypeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * All lookups share one filter set, so queryOne, getStatus, updateStatus and delete find the draft
 * that createStatus saved for the same template type, org, period and purpose.
 */
public class StatusUtils {
    static boolean accrual(String draftpurpose) {
        return "sjjt".equals(draftpurpose);
    }

    public static String entity(String draftpurpose) {
        return accrual(draftpurpose) ? "tpo_declare_main_tsd" : "tctb_draft_main";
    }

    private static QFilter[] filters(String templatetype, String orgid, String startDate, String endDate, String draftpurpose) {
        // A null or empty purpose counts as filing ("nssb") both here and in createStatus, while
        // entity sees the raw value; it maps null and empty to tctb_draft_main too, so both agree.
        String purpose = draftpurpose == null || draftpurpose.isEmpty() ? "nssb" : draftpurpose;
        return new QFilter[]{new QFilter("templatetype", "=", templatetype),
                new QFilter("org", "=", Long.parseLong(orgid == null || orgid.trim().isEmpty() ? "0" : orgid)),
                new QFilter(accrual(purpose) ? "skssqq" : "startdate", "=", DateUtils.stringToDate(startDate)),
                new QFilter(accrual(purpose) ? "skssqz" : "enddate", "=", DateUtils.stringToDate(endDate)),
                new QFilter("draftpurpose", "=", purpose)};
    }

    public static DynamicObject queryOne(String templatetype, String orgid, String startDate, String endDate, String draftpurpose) {
        return QueryServiceHelper.queryOne(entity(draftpurpose), "id,billno,org,billstatus,status,type,templatetype,draftpurpose",
                filters(templatetype, orgid, startDate, endDate, draftpurpose));
    }

    /** The step status of the draft; "0" when there is no draft. */
    public static String getStatus(String templatetype, String orgid, String startDate, String endDate, String draftpurpose) {
        DynamicObject bill = queryOne(templatetype, orgid, startDate, endDate, draftpurpose);
        return bill == null || bill.getString("status") == null ? "0" : bill.getString("status");
    }

    /** Sets the step status of the existing draft (none: nothing happens). */
    public static void updateStatus(String templatetype, String orgid, String startDate, String endDate, String status, String draftpurpose) {
        // Each matching draft is saved on its own.
        for (DynamicObject bill : BusinessDataServiceHelper.load(entity(draftpurpose), "id,status", filters(templatetype, orgid, startDate, endDate, draftpurpose))) {
            bill.set("status", status);
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    public static void delete(String templatetype, String orgid, String startDate, String endDate, String draftpurpose) {
        DeleteServiceHelper.delete(entity(draftpurpose), filters(templatetype, orgid, startDate, endDate, draftpurpose));
    }

    /**
     * Creates (saves) a new saved ("A") draft of the period with the given step status, typed by
     * its form (DeclareCompanyTypeUtils.getDgType: WP0x for the annual draft, WP1x otherwise).
     */
    public static DynamicObject createStatus(String templatetype, String orgid, String startDate, String endDate, String status,
                                             String draftpurpose, String accountorg) {
        String purpose = draftpurpose == null || draftpurpose.isEmpty() ? "nssb" : draftpurpose;
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity(purpose));
        bill.set("templatetype", templatetype);
        bill.set("org", Long.parseLong(orgid));
        bill.set(accrual(purpose) ? "skssqq" : "startdate", DateUtils.stringToDate(startDate));
        bill.set(accrual(purpose) ? "skssqz" : "enddate", DateUtils.stringToDate(endDate));
        bill.set("status", status);
        bill.set("billstatus", "A");
        bill.set("draftpurpose", purpose);
        bill.set("drafttype", getDrafttype(templatetype));
        bill.set("type", DeclareCompanyTypeUtils.getDgType(orgid, endDate, "draft_qysdsnb".equals(templatetype) ? "year" : "seasonal"));
        bill.set("accountorg", accountorg == null ? null : Long.parseLong(accountorg));
        bill.set("creator", RequestContext.get().getCurrUserId());
        return SaveServiceHelper.save(new DynamicObject[]{bill})[0];
    }

    /** The draft kind of a template type: "draft_qysdsnb" gives "qysdsnb". */
    public static String getDrafttype(String templatetype) {
        // Only a leading "draft_" is stripped, so "qysdsnb" passes through unchanged and
        // "x_draft_y" stays as it is.
        return templatetype == null ? null : templatetype.replaceFirst("^draft_", "");
    }

    /** The bill number of the filed declaration the draft belongs to; null when none is filed. */
    public static String getDeclareBillno(String orgid, String startDate, String endDate, String templatetype) {
        DynamicObject row = QueryServiceHelper.queryOne("tcvat_nsrxx", "billno", new QFilter[]{
                new QFilter("org", "=", Long.parseLong(orgid)), new QFilter("type", "=", getDrafttype(templatetype)),
                new QFilter("skssqq", "=", DateUtils.stringToDate(startDate)), new QFilter("skssqz", "=", DateUtils.stringToDate(endDate))});
        return row == null ? null : row.getString("billno");
    }
}
