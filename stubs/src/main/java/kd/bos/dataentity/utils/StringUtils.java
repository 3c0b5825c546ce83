// Stand-in for the platform's StringUtils (kd.bos.dataentity.utils): string tests.
package kd.bos.dataentity.utils;

public class StringUtils {
    public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }

    public static boolean isNotEmpty(String s) { return !isEmpty(s); }

    public static boolean isBlank(String s) { return s == null || s.trim().isEmpty(); }

    public static boolean isNotBlank(String s) { return !isBlank(s); }

    public static boolean equals(String a, String b) { return a == null ? b == null : a.equals(b); }

    public static boolean isNumeric(String s) { return s != null && !s.isEmpty() && s.chars().allMatch(Character::isDigit); }
}
