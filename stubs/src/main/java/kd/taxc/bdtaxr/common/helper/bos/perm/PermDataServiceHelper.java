// Stand-in for the tax base module's PermDataServiceHelper: the orgs on which a user holds a
// permission item, answered from the seeded grants (see PermissionUtils).
package kd.taxc.bdtaxr.common.helper.bos.perm;

import java.util.List;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class PermDataServiceHelper {
    /** All orgs when the grant covers all orgs, else the granted org ids. */
    public static TaxResult<List<Long>> getAllPermOrgs(long userId, String appId, String entityId, String permItemId) {
        return TaxResult.ok(PermissionUtils.permOrgIds(userId, appId, entityId, permItemId));
    }
}
