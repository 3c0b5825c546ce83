package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Draft bills of the enterprise income tax working papers.
 */
public class DraftService {
    /** The org's annual working-paper draft (tccit_year_dg_bill) for exactly the period, loaded; null when none. */
    public static DynamicObject getYearDgBill(Long orgId, Date startDate, Date endDate) {
        return BusinessDataServiceHelper.loadSingle("tccit_year_dg_bill", new QFilter[]{new QFilter("org", "=", orgId),
                new QFilter("startdate", "=", startDate), new QFilter("enddate", "=", endDate)});
    }
}
