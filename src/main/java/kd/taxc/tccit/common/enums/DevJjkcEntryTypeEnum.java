/*
 * Describes the ten entries of the R&D super-deduction bill. Each entry's field names are built
 * from its prefix, and the enum records which rows add up to which total row. Detail entries total
 * a contiguous range of rows through the int constructor. WTYFXMMX and YFFYJJKCJEJS list their
 * summed rows explicitly.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * The ten entries of the R&D super-deduction bill (tccit_develop_jjkc). Entry "<p>entity" holds
 * rows numbered 1..rowCount in "<p>itemtype" with the amount in "<p>amount" and the entry kind
 * in "<p>type". The total row (toSumRow) of a detail entry is the sum of its sumRows.
 */
public enum DevJjkcEntryTypeEnum {
    /** 人员人工费用: 3 items, total row 4. */
    RGRYFY_ENTITY("rgryfy", 4, "4", 1, 3),
    /** 直接投入费用: 8 items, total row 9. */
    ZJTRFY_ENTITY("zjtrfy", 9, "9", 1, 8),
    /** 折旧费用: 2 items, total row 3. */
    ZJFY_ENTITY("zjfy", 3, "3", 1, 2),
    /** 无形资产摊销费用: 3 items, total row 4. */
    WXZCTXFY_ENTITY("wxzctxfy", 4, "4", 1, 3),
    /** 新产品设计费等: 4 items, total row 5. */
    XCPSJFY_ENTITY("xcpsjfy", 5, "5", 1, 4),
    /** 其他相关费用: 5 items, total row 6. */
    QTXGFY_ENTITY("qtxgfy", 6, "6", 1, 5),
    /** 经限额调整后的其他相关费用: one row, its own total. */
    XETZHFY_ENTITY("xetzhfy", 1, "1", 1, 1),
    /** 委托研发: rows 1, 2 and 4 add up to total row 5; row 3 is a part of row 2. */
    WTYFXMMX_ENTITY("wtyfxmmx", 5, "5", "1", "2", "4"),
    /** 自主研发汇总: rows 1-7 copy the detail totals, row 8 adds them up. */
    ZZYFHZ_ENTITY("zzyfhz", 8, "8", 1, 7),
    /** 研发费用加计扣除金额计算: 18 rows, row 6 = rows 2 + 4 + 5. */
    YFFYJJKCJEJS_ENTITY("yffyjjkcjejs", 18, "6", "2", "4", "5");

    private final String prefix;
    private final int rowCount;
    /**
     * toSumRow is a row number kept as a string. It need not be the last row: it is "6" for the
     * calculation entry, which has 18 rows.
     */
    private final String toSumRow;
    private final List<String> sumRows;

    DevJjkcEntryTypeEnum(String prefix, int rowCount, String toSumRow, int firstSumRow, int lastSumRow) {
        // Turns a range into string row numbers. Example: 1 to 3 gives "1", "2", "3".
        this(prefix, rowCount, toSumRow, IntStream.rangeClosed(firstSumRow, lastSumRow).mapToObj(String::valueOf).toArray(String[]::new));
    }

    DevJjkcEntryTypeEnum(String prefix, int rowCount, String toSumRow, String... sumRows) {
        this.prefix = prefix;
        this.rowCount = rowCount;
        this.toSumRow = toSumRow;
        // The row numbers are collected into a new list when the constant is built.
        this.sumRows = Arrays.stream(sumRows).collect(Collectors.toList());
    }

    public String getEntryName() { return prefix + "entity"; }

    public String getItemTypeField() { return prefix + "itemtype"; }

    public String getAmountField() { return prefix + "amount"; }

    public String getTypeField() { return prefix + "type"; }

    /**
     * The entry type value is the bare prefix, with no suffix.
     */
    public String getEntryTypeValue() { return prefix; }

    public int getRowCount() { return rowCount; }

    /**
     * Returns the same list held by the constant on every call, not a copy.
     */
    public Collection<String> getSumRows() { return sumRows; }

    public String getToSumRow() { return toSumRow; }
}
