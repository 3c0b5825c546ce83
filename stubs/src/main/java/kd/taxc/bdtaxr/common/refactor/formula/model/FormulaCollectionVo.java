// Stand-in for the tax base module's FormulaCollectionVo: a report's formulas grouped for the
// calculation; celltypeFormulas are the formula cells by cell key (their cell type and cell-type
// text on the FormulaVo).
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.HashMap;
import java.util.Map;

public class FormulaCollectionVo {
    private Map<String, FormulaVo> celltypeFormulas = new HashMap<>();

    public Map<String, FormulaVo> getCelltypeFormulas() { return celltypeFormulas; }

    public void setCelltypeFormulas(Map<String, FormulaVo> celltypeFormulas) { this.celltypeFormulas = celltypeFormulas; }
}
