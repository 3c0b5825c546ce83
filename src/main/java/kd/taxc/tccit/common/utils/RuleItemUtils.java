/*
 * Builds data-source rule codes from two fixed tables: one gives the rule type's segment, the
 * other the segment of an item number or project type.
 */
package kd.taxc.tccit.common.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Code of the data-source rule (tctb_datasource_pkrules.basedataid.billno) that an annual rule
 * grid fetches from: "RULE-CIT-HJ-" + the rule type's segment, then "-" + the item's (or project
 * type's) own segment where the item has its own sources, e.g. ajust/3010601 ->
 * RULE-CIT-HJ-KCTZ-YJSXF, income/any item -> RULE-CIT-HJ-SRCB.
 */
public class RuleItemUtils {
    private static final Map<String, String> TYPE_SEGMENT = new HashMap<>();
    private static final Map<String, String> ITEM_SEGMENT = new HashMap<>();

    static {
        TYPE_SEGMENT.put("income", "SRCB");
        TYPE_SEGMENT.put("period", "QJFY");
        TYPE_SEGMENT.put("ajust", "KCTZ");
        TYPE_SEGMENT.put("dsale", "STXS");
        TYPE_SEGMENT.put("zcajust", "ZCTZ");
        TYPE_SEGMENT.put("srajust", "SRTZ");
        TYPE_SEGMENT.put("tssx", "TSSX");
        TYPE_SEGMENT.put("other", "QTTZ");
        TYPE_SEGMENT.put("ssyh", "SSYH");
        TYPE_SEGMENT.put("hjcustomrule", "ZDY");
        ITEM_SEGMENT.put("3010601", "YJSXF");
        ITEM_SEGMENT.put("8010501", "FDCTDYWNSTZ");
        ITEM_SEGMENT.put("8010502", "FDCTDYWNSTZ");
        ITEM_SEGMENT.put("cjqrcz", "TZZCCZSY");
        ITEM_SEGMENT.put("swqrcz", "TZZCCZSY");
    }

    public static String getRuleCode(String type, String itemNumber, String projecttype) {
        // An unknown type falls back to its own text upper-cased. A null type becomes "NULL"
        // through String.valueOf, so a code is always produced.
        String code = "RULE-CIT-HJ-" + TYPE_SEGMENT.getOrDefault(type, String.valueOf(type).toUpperCase());
        String sub = ITEM_SEGMENT.get(itemNumber);
        // The item number takes priority, and the project type is looked up only when the item has
        // no segment. Type "ajust" with an unlisted item and project type "cjqrcz" gives
        // RULE-CIT-HJ-KCTZ-TZZCCZSY.
        if (sub == null) {
            sub = ITEM_SEGMENT.get(projecttype);
        }
        return sub == null ? code : code + "-" + sub;
    }
}
