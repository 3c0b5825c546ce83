/*
 * Checks amounts of the tax books: whether a value is above the largest amount a field holds, and
 * whether text parses as a number.
 */
package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;

import org.apache.commons.lang3.StringUtils;

/**
 * Amount checks of the tax books.
 */
public class BigDecimalUtils {

    /** The largest amount a field holds: 13 integer digits and 2 decimals. */
    private static final BigDecimal MAX_VALUE = new BigDecimal("9999999999999.99");

    public static boolean largeMaxValue(BigDecimal value) {
        // Only values above the bound fail. Null passes, and no lower bound is checked, so large
        // negatives pass.
        return value != null && value.compareTo(MAX_VALUE) > 0;
    }

    /** A blank value passes: the field is optional. */
    public static boolean checkNumeric(String value) {
        if (StringUtils.isBlank(value)) {
            return true;
        }
        try {
            // Blanks around the text are trimmed first, so " 12.5 " counts as numeric. The parsed
            // value is thrown away.
            new BigDecimal(value.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
