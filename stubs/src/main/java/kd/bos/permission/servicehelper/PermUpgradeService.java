// Stand-in for the platform's PermUpgradeService: base of permission upgrade services, with the
// stack-trace text helper they put into their error messages.
package kd.bos.permission.servicehelper;

import java.io.PrintWriter;
import java.io.StringWriter;

import kd.bos.service.upgrade.IUpgradeService;

public class PermUpgradeService implements IUpgradeService {
    protected String printMyStatckTrace(Exception e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
