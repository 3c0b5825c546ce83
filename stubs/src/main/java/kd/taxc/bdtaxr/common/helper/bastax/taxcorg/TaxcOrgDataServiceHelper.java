// Stand-in for the tax base module's TaxcOrgDataServiceHelper: tax orgs (bastax_taxorg) read from
// the in-memory store by the number of their org.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {
    /** The tax org id of the org with this number, 0 when there is none. */
    public static TaxResult<Long> queryTaxcOrgIdByOrgNum(String orgNumber) {
        DynamicObject row = QueryServiceHelper.queryOne("bastax_taxorg", "id", new QFilter[]{new QFilter("org.number", "=", orgNumber)});
        return TaxResult.ok(row == null ? 0L : row.getLong("id"));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcOrgByOrgNum(List<String> orgNumbers) {
        return TaxResult.ok(Arrays.asList(BusinessDataServiceHelper.load("bastax_taxorg", "*", new QFilter[]{new QFilter("org.number", "in", orgNumbers)})));
    }
}
