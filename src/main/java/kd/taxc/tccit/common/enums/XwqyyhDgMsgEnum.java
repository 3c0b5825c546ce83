/*
 * Holds format texts for the calculation-logic column of sheet A109011-1 and fills in the quarter
 * number of the column asked for. The text used is the one whose key and row both match.
 */
package kd.taxc.tccit.common.enums;

/**
 * Texts of the small/micro-enterprise sheet (A109011-1) shown in the adjustment dialog: for each
 * key ("jslj", the calculation logic) and row, a text per quarter column.
 */
public enum XwqyyhDgMsgEnum {
    JSLJ_1("jslj", "1", "（第%s季度季初从业人数+第%s季度季末从业人数）÷2"),
    JSLJ_2("jslj", "2", "（第%s季度季初资产总额+第%s季度季末资产总额）÷2");

    private final String key;
    private final String itemtype;
    private final String msg;

    XwqyyhDgMsgEnum(String key, String itemtype, String msg) {
        this.key = key;
        this.itemtype = itemtype;
        this.msg = msg;
    }

    /** The text for a key, row and column ("quarter1".."quarter4"); "" when none is defined. */
    public static String getMsg(String key, String itemtype, String column) {
        // A null column leaves the quarter empty. "quarter3" becomes "3", so JSLJ_1 reads 第3季度 in
        // both of its placeholders.
        String quarter = column == null ? "" : column.replace("quarter", "");
        for (XwqyyhDgMsgEnum e : values()) {
            // Both key and row must match exactly. A null key or row matches no constant and falls
            // through to "".
            if (e.key.equals(key) && e.itemtype.equals(itemtype)) {
                return String.format(e.msg, quarter, quarter);
            }
        }
        return "";
    }
}
