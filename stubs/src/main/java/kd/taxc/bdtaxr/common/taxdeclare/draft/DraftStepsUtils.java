// Stand-in for the tax base module's DraftStepsUtils: the step bar of a draft wizard page itself
// (kept in its page cache: step count, current step, reached status).
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * Writes only these three page-cache keys; no control on the view changes.
 */
public class DraftStepsUtils {
    public static void resetSteps(int stepCount, String currentStep, String status, IFormView view) {
        IPageCache cache = view.getPageCache();
        cache.put("stepcount", String.valueOf(stepCount));
        cache.put("focuspage", currentStep);
        cache.put("cache_status", status);
    }
}
