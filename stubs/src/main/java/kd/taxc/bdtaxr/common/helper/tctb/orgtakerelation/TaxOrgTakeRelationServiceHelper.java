// Stand-in for the tax base module's TaxOrgTakeRelationServiceHelper: the accounting orgs a tax org
// takes over in a period (seeded tctb_org_relation rows; a blank start or end is open).
package kd.taxc.bdtaxr.common.helper.tctb.orgtakerelation;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxOrgTakeRelationServiceHelper {
    public static List<Long> getOrgTakeRelation(List<Long> taxOrgIds, Date start, Date end) {
        QFilter[] filters = {new QFilter("taxorg", "in", taxOrgIds),
                new QFilter("startdate", "<=", end).or(QFilter.isNull("startdate")),
                new QFilter("enddate", ">=", start).or(QFilter.isNull("enddate"))};
        return QueryServiceHelper.query("tctb_org_relation", "accountorg", filters).stream()
                .map(r -> r.getLong("accountorg")).distinct().collect(Collectors.toList());
    }

    /** The accounting orgs themselves (bos_org rows). */
    public static TaxResult<List<DynamicObject>> getOrgTakeRelationObj(List<Long> taxOrgIds, Date start, Date end) {
        List<Long> ids = getOrgTakeRelation(taxOrgIds, start, end);
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("bos_org", "*", new QFilter[]{new QFilter("id", "in", ids)})));
    }
}
