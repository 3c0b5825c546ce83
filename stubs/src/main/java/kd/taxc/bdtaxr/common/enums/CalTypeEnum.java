// Stand-in for the tax base module's CalTypeEnum: why the declaration-report runtime calculates
// formulas: the report is refreshed (re-fetched) or a cell was changed.
package kd.taxc.bdtaxr.common.enums;

public enum CalTypeEnum {
    REFRESH,
    CHANGE
}
