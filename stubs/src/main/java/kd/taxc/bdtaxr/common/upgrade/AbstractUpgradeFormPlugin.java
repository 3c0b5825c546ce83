// Stand-in for the tax base module's upgrade base class: an IUpgradeService with the texts and
// the stack-trace helper its subclasses use when they build their UpgradeResult.
package kd.taxc.bdtaxr.common.upgrade;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.logging.Log;
import kd.bos.service.upgrade.IUpgradeService;

public abstract class AbstractUpgradeFormPlugin implements IUpgradeService {
    protected static final String SUCCESS_INFO = "upgrade success.";
    protected static final String ERROR_INFO = "upgrade failed.";
    /** When this upgrade started, the first line of its log on failure. */
    protected String currentData = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

    protected abstract IUpgradeService getService();

    protected abstract Log getLogger();

    protected String getStackTraceMessage(Throwable e) {
        StringWriter out = new StringWriter();
        e.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
