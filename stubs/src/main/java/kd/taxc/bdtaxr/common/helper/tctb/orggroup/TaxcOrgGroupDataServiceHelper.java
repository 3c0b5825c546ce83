// Stand-in for the tax base module's TaxcOrgGroupDataServiceHelper: summary schemes
// (tctb_org_group_latest) with their org rows.
package kd.taxc.bdtaxr.common.helper.tctb.orggroup;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgGroupDataServiceHelper {
    /** The whole schemes of the ids in the status ("2": in force). */
    public static TaxResult<List<DynamicObject>> queryOrgGroupByIds(List<Long> ids, String status) {
        DynamicObject[] groups = BusinessDataServiceHelper.load("tctb_org_group_latest", "*",
                new QFilter[]{new QFilter("id", "in", ids), new QFilter("status", "=", status)});
        return TaxResult.ok(Arrays.asList(groups));
    }
}
