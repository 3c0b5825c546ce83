// Stand-in for the platform's PermissionServiceHelper: permission checks answered from the seeded
// grants (entity perm_grant, see kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils).
package kd.bos.servicehelper.permission;

import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item of the app's entity on the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        return PermissionUtils.permOrgIds(userId, appId, entityId, permItemId).contains(orgId) ? 1 : 0;
    }
}
