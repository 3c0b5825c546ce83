/*
 * Maps an amount cell of the R&D super-deduction bill to the header field that saves it. The entry
 * prefix and the 1-based row number are both parsed from the constant's name, so renaming a
 * constant changes its fields.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.Locale;

/**
 * Header field of tccit_develop_jjkc that keeps the amount of one entry row: the constant
 * PREFIX_n stands for row n of entry "<prefix>entity" and saves into "<prefix><n>" unless a
 * field name is given (row 15 of the calculation entry is the year's total deduction).
 */
public enum DevJjkcAmtMapEnum {
    RGRYFY_1, RGRYFY_2, RGRYFY_3, RGRYFY_4,
    ZJTRFY_1, ZJTRFY_2, ZJTRFY_3, ZJTRFY_4, ZJTRFY_5, ZJTRFY_6, ZJTRFY_7, ZJTRFY_8, ZJTRFY_9,
    ZJFY_1, ZJFY_2, ZJFY_3,
    WXZCTXFY_1, WXZCTXFY_2, WXZCTXFY_3, WXZCTXFY_4,
    XCPSJFY_1, XCPSJFY_2, XCPSJFY_3, XCPSJFY_4, XCPSJFY_5,
    QTXGFY_1, QTXGFY_2, QTXGFY_3, QTXGFY_4, QTXGFY_5, QTXGFY_6,
    XETZHFY_1,
    WTYFXMMX_1, WTYFXMMX_2, WTYFXMMX_3, WTYFXMMX_4, WTYFXMMX_5,
    ZZYFHZ_1, ZZYFHZ_2, ZZYFHZ_3, ZZYFHZ_4, ZZYFHZ_5, ZZYFHZ_6, ZZYFHZ_7, ZZYFHZ_8,
    YFFYJJKCJEJS_1, YFFYJJKCJEJS_2, YFFYJJKCJEJS_3, YFFYJJKCJEJS_4, YFFYJJKCJEJS_5, YFFYJJKCJEJS_6,
    YFFYJJKCJEJS_7, YFFYJJKCJEJS_8, YFFYJJKCJEJS_9, YFFYJJKCJEJS_10, YFFYJJKCJEJS_11, YFFYJJKCJEJS_12,
    YFFYJJKCJEJS_13, YFFYJJKCJEJS_14, YFFYJJKCJEJS_15("bndyffyjjkcze"), YFFYJJKCJEJS_16, YFFYJJKCJEJS_17,
    YFFYJJKCJEJS_18;

    private final String saveKey;

    /**
     * Constants without an argument get a null saveKey, so getSaveKey falls back to the prefix
     * plus the row.
     */
    DevJjkcAmtMapEnum() {
        this(null);
    }

    DevJjkcAmtMapEnum(String saveKey) {
        this.saveKey = saveKey;
    }

    /**
     * Takes everything before the last underscore, lower-cased. Example: YFFYJJKCJEJS_15 gives
     * "yffyjjkcjejs".
     */
    private String prefix() { return name().substring(0, name().lastIndexOf('_')).toLowerCase(Locale.ROOT); }

    /**
     * Takes the number after the last underscore. Example: ZJFY_2 gives 2.
     */
    private int row() { return Integer.parseInt(name().substring(name().lastIndexOf('_') + 1)); }

    public String getAmountField() { return prefix() + "amount"; }

    /**
     * Example: ZJFY_2 saves into "zjfy2", while YFFYJJKCJEJS_15 saves into "bndyffyjjkcze".
     */
    public String getSaveKey() { return saveKey != null ? saveKey : prefix() + row(); }

    /** The constant of the entry amount field and 0-based row, or null when there is none. */
    public static DevJjkcAmtMapEnum byAmt(String amountField, int rowIndex) {
        // rowIndex is 0-based. Example: ("zjfyamount", 1) finds ZJFY_2, and ("zjfyamount", 3)
        // finds nothing and returns null.
        return Arrays.stream(values()).filter(v -> v.getAmountField().equals(amountField) && v.row() == rowIndex + 1)
                .findFirst().orElse(null);
    }
}
