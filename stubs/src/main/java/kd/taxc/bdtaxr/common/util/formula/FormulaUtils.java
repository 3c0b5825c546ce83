// Stand-in for the tax base module's FormulaUtils: formula text helpers.
package kd.taxc.bdtaxr.common.util.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FormulaUtils {
    private static final Pattern BRACED = Pattern.compile("\\{([^}]*)}");

    /** The texts between braces, in order: "{1}+{2a}" gives [1, 2a] (a mutable list). */
    public static List<String> extractBracedSubstrings(String formula) {
        List<String> out = new ArrayList<>();
        Matcher m = BRACED.matcher(formula == null ? "" : formula);
        while (m.find()) {
            out.add(m.group(1));
        }
        return out;
    }
}
