// Stand-in for the tax base module's SystemParamUtil: app parameters from seeded rows of
// sys_app_param (app, paramkey, org: an org id or 0 for every org, value). An org's own row wins
// over the row for every org.
package kd.taxc.bdtaxr.common.util.param;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class SystemParamUtil {
    public static Object getAppParameter(String appId, String key, Long orgId) {
        DynamicObject found = null;
        for (DynamicObject row : QueryServiceHelper.query("sys_app_param", "org,value", new QFilter[]{
                new QFilter("app", "=", appId), new QFilter("paramkey", "=", key)})) {
            if (orgId != null && row.getLong("org") == orgId) {
                return row.getString("value");
            }
            if (row.getLong("org") == 0L) {
                found = row;
            }
        }
        return found == null ? null : found.getString("value");
    }

    /** The zero-declaration switch: "true" or "1" turn it on. */
    public static boolean getZeroDeclareParameter(String appId, String key, Long orgId) {
        Object v = getAppParameter(appId, key, orgId);
        return v != null && ("true".equalsIgnoreCase(v.toString()) || "1".equals(v.toString()));
    }
}
