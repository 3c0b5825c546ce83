/*
 * Turns amount text into display text with thousand grouping and exactly two decimals.
 */
package kd.taxc.tccit.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;

/**
 * Amount text for display.
 */
public class DataFormat {

    /**
     * Groups the integer digits in thousands and shows two decimals: "1234567.5" gives
     * "1,234,567.50". A blank or "null" amount shows as zero; other text is returned as it is.
     */
    public static String formatMicrometer(String number) {
        if (StringUtils.isBlank(number) || "null".equals(number)) {
            number = "0";
        }
        BigDecimal value;
        try {
            value = new BigDecimal(number.trim());
        } catch (NumberFormatException e) {
            // Text that does not parse, such as "abc", is handed back unchanged instead of
            // raising.
            return number;
        }
        // Rounds half up before formatting, because DecimalFormat alone rounds half even. "2.345"
        // gives "2.35", and "-1000" gives "-1,000.00".
        return new DecimalFormat("#,##0.00").format(value.setScale(2, RoundingMode.HALF_UP));
    }
}
