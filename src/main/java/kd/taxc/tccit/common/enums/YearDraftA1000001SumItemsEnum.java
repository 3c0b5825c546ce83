/*
 * Lists the summary lines of a year draft, pairing each item number from 1 to 18 with an item type
 * code, and finds a code from its item number.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public enum YearDraftA1000001SumItemsEnum {
    YYSR(1, "001"),
    YYCB(2, "001_01"),
    SJJFJ(3, "106"),
    XSFY(4, "001_03"),
    GLFY(5, "001_04"),
    YFFY(6, "001_06"),
    CWFY(7, "001_05"),
    QTSY(8, "111"),
    TZSY(9, "109"),
    JCKTQSY(10, "112"),
    GYJZBDSY(11, "108"),
    XYJZSS(12, "113"),
    ZCJZSS(13, "107"),
    ZCCZSY(14, "114"),
    YYLR(15, "002"),
    YYWSR(16, "002_01"),
    YYWZC(17, "002_02"),
    LRZY(18, "003");

    private int itemno;
    private String itemtype;

    YearDraftA1000001SumItemsEnum(int itenno, String itemtype) {
        this.itemno = itenno;
        this.itemtype = itemtype;
    }

    public int getItemno() {
        return itemno;
    }

    public String getItemtype() {
        return itemtype;
    }

    /**
     * Ignores the constant it is called on and returns all 18 codes in declaration order, in a new
     * list on each call.
     */
    public List<String> getItemTypes(){
        return Arrays.asList(values()).stream().map(e -> e.getItemtype()).collect(Collectors.toList());
    }

    /**
     * Item numbers are unique, so at most one constant matches; e.g. 15 returns "002", and any
     * number outside 1..18 returns "".
     */
    public static String getItemtypeByItemNo(int itemno){
        for (YearDraftA1000001SumItemsEnum e : values()){
            if (e.getItemno() == itemno){
                return e.getItemtype();
            }
        }
        return "";
    }
}
