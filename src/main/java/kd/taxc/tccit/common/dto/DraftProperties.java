/*
 * Carries one draft item's itemNo, itemType, ewblxh and an optional itemNumber, in the shape that
 * DraftPropertiesService implementations return as a list.
 */
package kd.taxc.tccit.common.dto;

public class DraftProperties {

    /**
     * These fields are package-private, so classes in this package can read and write them without
     * going through the accessors.
     */
    String itemNo;
    String itemType;
    String ewblxh;
    String itemNumber;

    /**
     * Leaves itemNumber null; use the four-argument form when the item needs one.
     */
    public DraftProperties(String itemNo, String itemType, String ewblxh) {
        this.itemNo = itemNo;
        this.itemType = itemType;
        this.ewblxh = ewblxh;
    }

    public DraftProperties(String itemNo, String itemType, String ewblxh, String itemNumber) {
        this.itemNo = itemNo;
        this.itemType = itemType;
        this.ewblxh = ewblxh;
        this.itemNumber = itemNumber;
    }

    public String getItemNo() {
        return itemNo;
    }

    public void setItemNo(String itemNo) {
        this.itemNo = itemNo;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getEwblxh() {
        return ewblxh;
    }

    public void setEwblxh(String ewblxh) {
        this.ewblxh = ewblxh;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public void setItemNumber(String itemNumber) {
        this.itemNumber = itemNumber;
    }
}
