// Stand-in for the tax base module's BoaderCardUnitEnum: the unit a dashboard card shows.
package kd.taxc.bdtaxr.formplugin.taxdeclare.enums;

public enum BoaderCardUnitEnum {
    PERCENT
}
