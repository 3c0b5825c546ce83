// Stand-in for the platform's PermissionServiceHelper: permission checks answered from the seeded
// grants (entity perm_grant, see kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils).
// appendPermItemAuthUpgrade copies grants: each mapping {srcEntity, srcItem, dstEntity, dstItem, _}
// gives every holder of srcItem on srcEntity (same user, app and org) dstItem on dstEntity.
package kd.bos.servicehelper.permission;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.PermResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;

public class PermissionServiceHelper {
    /** 1 when the user holds the permission item of the app's entity on the org, else 0. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityId, String permItemId) {
        return PermissionUtils.permOrgIds(userId, appId, entityId, permItemId).contains(orgId) ? 1 : 0;
    }

    /** Not ok, with nothing granted, when a mapping lacks an entity or item; info gets one line a grant. */
    public static PermResult appendPermItemAuthUpgrade(List<Object[]> mappings, StringBuilder info) {
        for (int i = 0; i < mappings.size(); i++) {
            Object[] m = mappings.get(i);
            if (m == null || m.length < 4 || m[0] == null || m[1] == null || m[2] == null || m[3] == null) {
                info.append("mapping ").append(i).append(" lacks an entity or permission item\n");
                return new PermResult(false);
            }
        }
        String fields = "user,app,entity,permitem,org";
        for (Object[] m : mappings) {
            for (DynamicObject g : QueryServiceHelper.query("perm_grant", fields, new QFilter[]{
                    new QFilter("entity", "=", m[0]), new QFilter("permitem", "=", m[1])})) {
                QFilter[] dst = {new QFilter("user", "=", g.getLong("user")), new QFilter("app", "=", g.getString("app")),
                        new QFilter("entity", "=", m[2]), new QFilter("permitem", "=", m[3]), new QFilter("org", "=", g.getLong("org"))};
                if (!QueryServiceHelper.exists("perm_grant", dst)) {
                    DynamicObject n = BusinessDataServiceHelper.newDynamicObject("perm_grant");
                    n.set("user", g.getLong("user"));
                    n.set("app", g.getString("app"));
                    n.set("entity", m[2]);
                    n.set("permitem", m[3]);
                    n.set("org", g.getLong("org"));
                    SaveServiceHelper.save(n);
                    info.append("user ").append(g.getLong("user")).append(" org ").append(g.getLong("org")).append(": ")
                            .append(m[0]).append('/').append(m[1]).append(" -> ").append(m[2]).append('/').append(m[3]).append('\n');
                }
            }
        }
        return new PermResult(true);
    }
}
