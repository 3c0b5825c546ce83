// Stand-in for the tax base module's BorderCardBVo: a dashboard card showing one number with a
// unit.
package kd.taxc.bdtaxr.formplugin.taxdeclare.vo;

import kd.taxc.bdtaxr.formplugin.taxdeclare.enums.BoaderCardUnitEnum;

public class BorderCardBVo extends BorderCardVo {
    private String number;
    private BoaderCardUnitEnum unit;

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public BoaderCardUnitEnum getUnit() { return unit; }

    public void setUnit(BoaderCardUnitEnum unit) { this.unit = unit; }
}
