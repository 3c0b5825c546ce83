// Stand-in for the tax base module's SheetVo: one sheet of a template, shown or not, calculated
// or not.
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class SheetVo {
    private String number;
    private Boolean visiable = Boolean.TRUE;
    private Boolean calulate = Boolean.TRUE;

    public String getNumber() { return number; }

    public void setNumber(String number) { this.number = number; }

    public Boolean getVisiable() { return visiable; }

    public void setVisiable(Boolean visiable) { this.visiable = visiable; }

    public Boolean getCalulate() { return calulate; }

    public void setCalulate(Boolean calulate) { this.calulate = calulate; }
}
