/*
 * Finds the accelerated-depreciation draft row of the previous period for a tax org and rule. The
 * previous period is identified by its end date, taken as the day before the current start. The
 * entity to query is passed in by the caller.
 */
package kd.taxc.tccit.business.draft;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * Accelerated-depreciation working paper rows.
 */
public class AssertAcceDepreService {
    /**
     * The row of the same tax org and rule in the draft of the period that ends the day before
     * this one starts; null when there is none. draftpurpose only names the draft kind the entity
     * belongs to.
     */
    public static DynamicObject getPreData(Long taxorg, Long ruleid, Date skssqq, Date skssqz, String entity, String draftpurpose) {
        // A period starting on the first of a month matches a draft ending on the last day of the
        // previous month; the previous draft's length does not matter.
        Date preEnd = DateUtils.addDay(skssqq, -1);
        return QueryServiceHelper.queryOne(entity, "*", new QFilter[]{new QFilter("taxorg", "=", taxorg),
                new QFilter("rule", "=", ruleid), new QFilter("skssqz", "=", preEnd)});
    }
}
