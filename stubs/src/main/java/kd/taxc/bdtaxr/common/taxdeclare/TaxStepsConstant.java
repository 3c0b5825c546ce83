// Stand-in for the tax base module's TaxStepsConstant: the steps of the draft wizards, in order
// (step number -> step title).
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaxStepsConstant {
    private static Map<String, String> steps(String... titles) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < titles.length; i++) {
            m.put(String.valueOf(i + 1), titles[i]);
        }
        return m;
    }

    /** The quarterly (seasonal) draft: policy, working papers, tax calculation. */
    public static Map<String, String> getTccitSeasonal() {
        return steps("政策确认", "底稿编制", "税额计算");
    }

    /** The annual draft: policy confirmation, working papers, tax calculation. */
    public static Map<String, String> getTccitYear() {
        return steps("政策确认", "底稿编制", "税额计算");
    }
}
