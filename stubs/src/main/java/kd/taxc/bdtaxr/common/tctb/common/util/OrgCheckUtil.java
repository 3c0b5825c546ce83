// Stand-in for the tax base module's OrgCheckUtil: org checks before an action on a page, from the
// seeded grants (PermissionUtils) and the tax registrations (TaxcMainDataServiceHelper).
package kd.taxc.bdtaxr.common.tctb.common.util;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.permission.api.HasPermOrgResult;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class OrgCheckUtil {
    /** True when the user may not act on the org (unknown org, or no grant on it); tip shown if asked. */
    public static boolean orgAuth(String orgId, IFormView view, DynamicObjectCollection orgs, boolean showTip) {
        HasPermOrgResult perm = PermissionUtils.getAllPermOrgs(view);
        // A null or empty org list denies access even with an all-org grant; orgId is parsed only
        // when that grant is missing.
        boolean noRight = orgs == null || orgs.isEmpty()
                || !perm.hasAllOrgPerm() && !perm.getHasPermOrgs().contains(Long.valueOf(orgId));
        if (noRight && showTip) {
            view.showTipNotification("当前用户没有该组织的权限。");
        }
        return noRight;
    }

    /** True (with a message if asked) when the org has no tax registration, so the action stops. */
    public static boolean orgEnable(IFormView view, Long orgId, boolean showMessage) {
        TaxResult<?> r = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        boolean stop = r == null || !r.isSuccess() || r.getData() == null;
        if (stop && showMessage) {
            view.showErrorNotification("该组织未启用税务组织，无法操作。");
        }
        return stop;
    }
}
