// Stand-in for the tax base module's LicenseCheckServiceHelper: licence checks of a performance
// group. It always refuses: there is no licence here, and nothing passes it.
package kd.taxc.bdtaxr.common.tctb.helper;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseCheckServiceHelper {
    public static LicenseCheckResult checkTxftPerformGroup(String group) {
        return new LicenseCheckResult(false, String.format("未获得功能组“%s”的许可，无法使用。", group));
    }
}
