// Stand-in for the tax base module's DeclareStepsUtils: the wizard step a draft has reached
// (the status of its draft main bill, see StatusUtils) and the step bar of the wizard page.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;

public class DeclareStepsUtils {
    private static String templatetype(Map<String, Object> params) {
        Object t = params.get("drafttemplatetype");
        return t == null ? "draft_qysdsnb" : t.toString();
    }

    private static String purpose(Map<String, Object> params) {
        Object p = params.get("draftpurpose");
        return p == null ? "nssb" : p.toString();
    }

    /** The step status of the (annual, unless params name "drafttemplatetype") draft; "0" without one. */
    public static String getStatus(Map<String, Object> params, String orgid, String skssqq, String skssqz) {
        return StatusUtils.getStatus(templatetype(params), orgid, skssqq, skssqz, purpose(params));
    }

    /** Moves the draft's step status to the requested step (params "focuspage"). */
    public static void updateStatus(Map<String, Object> params, String orgid, String skssqq, String skssqz, IFormView view) {
        StatusUtils.updateStatus(templatetype(params), orgid, skssqq, skssqz, String.valueOf(params.get("focuspage")), purpose(params));
    }

    /**
     * Resets the step bar of the wizard that holds this page: the parent's page cache gets the
     * step count, the current step and the reached status (later steps must be run again).
     */
    public static void resetParentSteps(int stepCount, String currentStep, String status, IFormView view) {
        IFormView parent = view.getParentView();
        if (parent == null) {
            return;
        }
        IPageCache cache = parent.getPageCache();
        cache.put("stepcount", String.valueOf(stepCount));
        cache.put("focuspage", currentStep);
        cache.put("cache_status", status);
    }
}
