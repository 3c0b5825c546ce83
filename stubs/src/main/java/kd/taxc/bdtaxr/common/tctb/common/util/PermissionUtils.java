// Stand-in for the tax base module's PermissionUtils: permission answers from seeded grants.
// A grant is a row of entity perm_grant: user (user id), app, entity, permitem (blank app, entity
// or permitem match any) and org (an org id, or 0 for all orgs). No grant, no permission.
package kd.taxc.bdtaxr.common.tctb.common.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;

public class PermissionUtils {
    private static final Log LOG = LogFactory.getLog(PermissionUtils.class);
    /** Temporary file URL -> "app/entity/permitem" it was registered for. */
    public static final Map<String, String> TEMP_FILE_PERMS = new LinkedHashMap<>();

    private static List<DynamicObject> grants(long userId, String app, String entity, String permItem) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject g : QueryServiceHelper.query("perm_grant", "user,app,entity,permitem,org", new QFilter[]{new QFilter("user", "=", userId)})) {
            if (matches(g.getString("app"), app) && matches(g.getString("entity"), entity) && matches(g.getString("permitem"), permItem)) {
                out.add(g);
            }
        }
        return out;
    }

    private static boolean matches(String granted, String asked) {
        return granted == null || granted.trim().isEmpty() || granted.equals(asked);
    }

    public static HasPermOrgResult getAllPermOrgs(String appId, String entityId, String permItemId) {
        List<DynamicObject> grants = grants(RequestContext.get().getCurrUserId(), appId, entityId, permItemId);
        List<Long> orgs = new ArrayList<>();
        boolean all = false;
        for (DynamicObject g : grants) {
            // An all-org grant (org 0) sets the flag but is never added to the list, so the list
            // holds only explicit org ids.
            all |= g.getLong("org") == 0L;
            if (g.getLong("org") != 0L && !orgs.contains(g.getLong("org"))) {
                orgs.add(g.getLong("org"));
            }
        }
        return new HasPermOrgResult(all, orgs);
    }

    /** The orgs on which the current user holds a grant of the view's form (any permission item). */
    public static HasPermOrgResult getAllPermOrgs(IFormView view) {
        return getAllPermOrgs(view.getFormShowParameter().getAppId(), view.getFormShowParameter().getFormId(), "");
    }

    /** The org ids granted; with an all-org grant every org (bos_org) in the store. */
    public static List<Long> permOrgIds(long userId, String appId, String entityId, String permItemId) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(userId, appId, entityId, permItemId)) {
            if (g.getLong("org") == 0L) {
                // The first all-org grant throws away the explicit ids gathered so far and returns
                // every bos_org id instead.
                orgs.clear();
                QueryServiceHelper.query("bos_org", "id", new QFilter[0]).forEach(o -> orgs.add(o.getLong("id")));
                return orgs;
            }
            if (!orgs.contains(g.getLong("org"))) {
                orgs.add(g.getLong("org"));
            }
        }
        return orgs;
    }

    /** The org the request runs in. */
    public static Long getDefaultOrgId() {
        return RequestContext.get().getOrgId();
    }

    /** Records that the temporary file may be downloaded under this permission item. */
    public static void putTempFilePermissionCache(String url, String appId, String entityNum, String permItemId) {
        TEMP_FILE_PERMS.put(url, appId + "/" + entityNum + "/" + permItemId);
        LOG.info("temp file permission: " + url + " -> " + entityNum + " " + permItemId);
    }
}
