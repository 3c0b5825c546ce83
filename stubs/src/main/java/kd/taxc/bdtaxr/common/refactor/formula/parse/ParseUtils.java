// Stand-in for the tax base module's ParseUtils: finds the {Q[...]} cell references of a formula.
package kd.taxc.bdtaxr.common.refactor.formula.parse;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ParseUtils {
    private static final Pattern REF = Pattern.compile("\\{Q\\[[^\\]]*\\]\\}");

    /** The distinct references, e.g. "{Q[001]}+{Q[002]}" gives ["{Q[001]}", "{Q[002]}"]. */
    public static List<String> parseformula(String formula) {
        List<String> refs = new ArrayList<>();
        if (formula == null) {
            return refs;
        }
        Matcher m = REF.matcher(formula);
        while (m.find()) {
            if (!refs.contains(m.group())) {
                refs.add(m.group());
            }
        }
        return refs;
    }
}
