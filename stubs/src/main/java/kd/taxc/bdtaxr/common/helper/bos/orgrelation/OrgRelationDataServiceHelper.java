// Stand-in for the tax base module's OrgRelationDataServiceHelper: the accounting orgs linked to a
// tax org, read from the seeded relation rows (tctb_org_relation: taxorg, accountorg, isdefault,
// startdate, enddate).
package kd.taxc.bdtaxr.common.helper.bos.orgrelation;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class OrgRelationDataServiceHelper {
    static final String RELATION = "tctb_org_relation";

    public static TaxResult<List<Long>> getAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        return TaxResult.ok(QueryServiceHelper.query(RELATION, "accountorg", new QFilter[]{new QFilter("taxorg", "=", taxOrgId)})
                .stream().map(r -> r.getLong("accountorg")).distinct().collect(Collectors.toList()));
    }

    /** The default accounting org of the tax org; null when it has none. */
    public static TaxResult<Long> getDefaultAccountingOrgIdByTaxcOrgId(Long taxOrgId) {
        DynamicObject row = QueryServiceHelper.queryOne(RELATION, "accountorg", new QFilter[]{
                new QFilter("taxorg", "=", taxOrgId), new QFilter("isdefault", "=", Boolean.TRUE)});
        return TaxResult.ok(row == null ? null : row.getLong("accountorg"));
    }
}
