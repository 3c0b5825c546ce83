// Stand-in for the tax base module's StringUtil: blank/empty checks, null-safe equals and number
// parsing.
package kd.taxc.bdtaxr.common.util.string;

import java.util.Objects;

public class StringUtil {
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(Object o) {
        return o == null || o.toString().isEmpty();
    }

    public static boolean isNotEmpty(CharSequence s) {
        return !isEmpty(s);
    }

    public static boolean isNotEmpty(Object o) {
        return !isEmpty(o);
    }

    public static boolean isBlank(CharSequence s) {
        return s == null || s.toString().trim().isEmpty();
    }

    public static boolean isBlank(Object o) {
        return o == null || o.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(CharSequence s) {
        return !isBlank(s);
    }

    public static boolean isNotBlank(Object o) {
        return !isBlank(o);
    }

    public static boolean isAnyBlank(CharSequence... ss) {
        for (CharSequence s : ss) {
            if (isBlank(s)) {
                return true;
            }
        }
        return ss.length == 0;
    }

    public static boolean isNoneBlank(CharSequence... ss) {
        return !isAnyBlank(ss);
    }

    public static boolean equals(CharSequence a, CharSequence b) {
        return Objects.equals(a == null ? null : a.toString(), b == null ? null : b.toString());
    }

    /** Parses text as a number; blank text is 0. */
    public static Double toNumber(String s) {
        return isBlank(s) ? 0d : Double.valueOf(s.trim());
    }
}
