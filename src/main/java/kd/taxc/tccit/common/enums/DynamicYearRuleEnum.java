/*
 * Defines the extra collection grids of the annual rule for item 8010501 and item 8010502 of type
 * tssx. Each grid is named "entryentity" plus metadatasuffix, and its rows are tagged with
 * projecttype when they are gathered. Grids of the same item number their suffixes from "1".
 */
package kd.taxc.tccit.common.enums;

/**
 * Extra collection grids of an annual rule (tccit_year_rule): for a rule type and item, each
 * constant is one grid "entryentity<metadatasuffix>" whose rows carry the project type
 * (projecttype) when they are gathered into the rule's main entry. mapperValue is the row number
 * of the default filter used when the grid reads the preference detail data source; none of the
 * grids here has one.
 */
public enum DynamicYearRuleEnum {
    /** 房地产开发企业特定业务 (tssx, item 8010501): sales of unfinished products and their reversal. */
    XSWSGCPSR("tssx", "8010501", "xswsgcpsr", "1", null),
    /**
     * metadatasuffix "2" gives the grid "entryentity2".
     */
    XSWSGCPZWGCPQRXSSR("tssx", "8010501", "xswsgcpzwgcpqrxssr", "2", null),
    XSWWGCPYJMLE("tssx", "8010501", "xswwgcpyjmle", "3", null),
    ZHDXSWWGCPYJMLE("tssx", "8010501", "zhdxswwgcpyjmle", "4", null),
    /** Same business (item 8010502): business taxes and land VAT actually incurred, and reversed. */
    SJFSDYYSJJFJTDZZS("tssx", "8010502", "sjfsdyysjjfjtdzzs", "1", null),
    /**
     * Item 8010502 starts its grid suffixes again from "1", so a grid is identified by its item
     * and suffix together.
     */
    ZHSJFSDYYSJJFJTDZZS("tssx", "8010502", "zhsjfsdyysjjfjtdzzs", "2", null);

    private final String type;
    private final String itemNumber;
    private final String projecttype;
    private final String metadatasuffix;
    /**
     * mapperValue is null in every constant shown, so callers must handle null.
     */
    private final String mapperValue;

    DynamicYearRuleEnum(String type, String itemNumber, String projecttype, String metadatasuffix, String mapperValue) {
        this.type = type;
        this.itemNumber = itemNumber;
        this.projecttype = projecttype;
        this.metadatasuffix = metadatasuffix;
        this.mapperValue = mapperValue;
    }

    public String getType() {
        return type;
    }

    public String getItemNumber() {
        return itemNumber;
    }

    public String getProjecttype() {
        return projecttype;
    }

    public String getMetadatasuffix() {
        return metadatasuffix;
    }

    public String getMapperValue() {
        return mapperValue;
    }
}
