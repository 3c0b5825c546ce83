// Stand-in for the tax base module's licence check: it always refuses. The result's data TRUE
// means the org is blocked; its message says why.
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {
    public static TaxResult<Boolean> check(Long orgId, String appId) {
        return new TaxResult<>(true, String.format("组织（%s）未获得应用“%s”的许可，无法使用。", orgId, appId), Boolean.TRUE);
    }
}
