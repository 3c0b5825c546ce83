// Stand-in for the platform's StringUtils (kd.bos.util): string tests.
package kd.bos.util;

public class StringUtils {
    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    public static boolean isNotEmpty(String s) { return s != null && !s.isEmpty(); }
}
