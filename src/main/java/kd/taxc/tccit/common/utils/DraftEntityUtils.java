/*
 * Picks the main bill entity from a draft purpose. A null purpose, or any purpose other than
 * "sjjt", gives the seasonal draft bill.
 */
package kd.taxc.tccit.common.utils;

/**
 * The entity of a draft's main bill by its purpose: accrual drafts ("sjjt") are kept on the
 * declaration main table, every other draft on the draft main table.
 */
public class DraftEntityUtils {

    public static String getEntityByDraftPurpose(String draftpurpose) {
        return "sjjt".equals(draftpurpose) ? "tccit_sjjt_list" : "tccit_seasonal_dg_bill";
    }
}
