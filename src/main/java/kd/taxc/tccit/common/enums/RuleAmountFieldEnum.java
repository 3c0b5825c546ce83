/*
 * Links a rule item to the data-source entity and amount fields it may read. Each of the two
 * finders scans the constants by a pair of keys and returns null on no match. There is only
 * COMMISSION_FEE, so a finder returns either it or null.
 */
package kd.taxc.tccit.common.enums;

import java.util.Arrays;
import java.util.List;

/**
 * Amount fields a rule may fetch from a data-source entity for an item: the item number, the
 * source entity, the entry type (amount field) it fills, the summary item type, the field the
 * condition page filters on, and the amount fields offered in the picker.
 */
public enum RuleAmountFieldEnum {
    /** 佣金和手续费 (item 3010601) from the commission and fee ledger. */
    COMMISSION_FEE("3010601", "tccit_commission_fee", "zzje", "3010601", "type", "zzje", "ssje", "nonallowedamount");

    private final String itemNumber;
    private final String entity;
    private final String entryType;
    private final String sumItemType;
    private final String filterName;
    private final List<String> amountFieldList;

    /**
     * amountFields becomes a fixed-size list backed by the varargs array, so elements can be
     * replaced but not added or removed.
     */
    RuleAmountFieldEnum(String itemNumber, String entity, String entryType, String sumItemType, String filterName, String... amountFields) {
        this.itemNumber = itemNumber;
        this.entity = entity;
        this.entryType = entryType;
        this.sumItemType = sumItemType;
        this.filterName = filterName;
        this.amountFieldList = Arrays.asList(amountFields);
    }

    /** The entry for this item on this source entity, or null. */
    public static RuleAmountFieldEnum byItemNumberAndEntry(String itemNumber, String entity) {
        // Both keys are compared with equals on the stored values, so a null argument finds
        // nothing and gives null.
        return Arrays.stream(values()).filter(e -> e.itemNumber.equals(itemNumber) && e.entity.equals(entity)).findFirst().orElse(null);
    }

    /** The entry filling this entry type from this source entity, or null. */
    public static RuleAmountFieldEnum byEntryAndAmountField(String entity, String entryType) {
        // Example: ("tccit_commission_fee", "zzje") returns COMMISSION_FEE.
        return Arrays.stream(values()).filter(e -> e.entity.equals(entity) && e.entryType.equals(entryType)).findFirst().orElse(null);
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getSumItemType() {
        return sumItemType;
    }

    public String getFilterName() {
        return filterName;
    }

    /**
     * Returns the same fixed-size list to every caller: "zzje", "ssje" and "nonallowedamount".
     */
    public List<String> getAmountFieldList() {
        return amountFieldList;
    }
}
