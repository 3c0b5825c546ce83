/*
 * Decides whether an org's enterprise income tax runs quarterly or monthly. The answer is based on
 * the "qysds" filing interval, and a draft purpose variant and an accrual cycle name are both
 * derived from it.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;

/**
 * The filing period of an org's enterprise income tax: quarterly ("ajsb") or monthly ("aysb"), as
 * its qysds card says; quarterly when the card does not say.
 */
public class DeadlineService {
    /** True when the org files quarterly. */
    public static Boolean getDeadline(String orgId) {
        // Only the exact code "aysb" means monthly; null or any other value counts as quarterly.
        return !"aysb".equals(TaxBaseDataUtils.getTaxLimit("qysds", Long.parseLong(orgId)));
    }

    /** The same for a draft purpose: accrual drafts ("sjjt") follow the accrual cycle. */
    public static Boolean getDeadline(String orgId, String draftPurpose) {
        // The accrual cycle itself comes from getDeadline(orgId), so both branches give the same
        // answer; an orgId that is not numeric throws in either branch.
        return "sjjt".equals(draftPurpose) ? "season".equals(getCurrentTaxCycle(Long.parseLong(orgId))) : getDeadline(orgId);
    }

    /** The accrual cycle, "season" or "month"; it follows the filing period. */
    public static String getCurrentTaxCycle(long orgId) {
        // Delegates to getDeadline, so "season" means quarterly filing.
        return getDeadline(String.valueOf(orgId)) ? "season" : "month";
    }

    /** No further restriction on the stored policy of a period beyond its exact dates. */
    public static QFilter getQFilter(Date start, Date end) {
        // Callers receive null and must not add it to a filter array.
        return null;
    }
}
