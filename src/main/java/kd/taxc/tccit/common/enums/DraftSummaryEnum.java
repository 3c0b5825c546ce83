/*
 * Lists, for each summary sheet, its bill entity and its row numbers in calculation order.
 * getItemTypes gives a new copy on each call.
 */
package kd.taxc.tccit.common.enums;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The bill (summary entity) and rows of each AbstractSummaryPlugin sheet. Rows are listed in
 * calculation order: a row that sums or reads other rows comes after them.
 */
public enum DraftSummaryEnum {
    ASSETADJUST("tccit_dg_asset_adjust", "1", "2", "3", "4", "5"),
    INCOMEADJUST("tccit_dg_income_adjust", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11"),
    DOMESTICADJUST("tccit_domestic_adjust", "1", "2", "3", "4", "5", "6", "7", "8", "9"),
    MSJJJJ("tccit_hzdg_msjj_sum", "1", "2", "3", "4", "5"),
    /**
     * The rows 10a to 10d sit between 10 and 11. Order therefore comes from this list, and a
     * numeric or string sort of the row numbers would break it.
     */
    SEJS("tccit_setz_sejs_sum", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "10a", "10b", "10c", "10d",
            "11", "12", "13", "14", "15", "16", "17"),
    /**
     * The row numbers are not contiguous, and only the rows listed here take part.
     */
    DEDUCTADJUST("tccit_dg_deduct_adjust", "2", "3", "4", "5", "6", "7", "11", "13", "16", "17", "31"),
    TSSXHZDG("tccit_hzdg_tssxtz_sum", "1", "3", "4", "5", "7", "10"),
    QTTZHZDG("tccit_hzdg_qttz_sum", "1", "2", "3");

    private final String bill;
    private final String[] itemTypes;

    DraftSummaryEnum(String bill, String... itemTypes) {
        this.bill = bill;
        // The varargs array is stored directly. Callers only ever receive copies of it from
        // getItemTypes.
        this.itemTypes = itemTypes;
    }

    public String getBill() {
        return bill;
    }

    /** A new list on each call, so callers may change it. */
    public ArrayList<String> getItemTypes() {
        return new ArrayList<>(Arrays.asList(itemTypes));
    }
}
