// Stand-in for the tax base module's FormulaVo: a cell's formula (key, text in the {Q[cell]},
// {P[param]}, {C[constant]} syntax, type "1" fill / "4" check).
package kd.taxc.bdtaxr.common.refactor.formula.model;

public class FormulaVo {
    private String formulaKey;
    private String formula;
    private String formulaType;
    private String cellType;
    private String formulaName;

    public String getFormulaKey() { return formulaKey; }

    public void setFormulaKey(String formulaKey) { this.formulaKey = formulaKey; }

    public String getFormula() { return formula; }

    public void setFormula(String formula) { this.formula = formula; }

    public String getFormulaType() { return formulaType; }

    public void setFormulaType(String formulaType) { this.formulaType = formulaType; }

    /** The cell's type code ("6": a cell whose cell-type text, formulaName, carries a hyperlink). */
    public String getCellType() { return cellType; }

    public void setCellType(String cellType) { this.cellType = cellType; }

    public String getFormulaName() { return formulaName; }

    public void setFormulaName(String formulaName) { this.formulaName = formulaName; }
}
