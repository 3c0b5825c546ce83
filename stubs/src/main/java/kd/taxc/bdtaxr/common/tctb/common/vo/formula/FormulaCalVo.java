// Stand-in for the tax base module's FormulaCalVo: one formula calculation's inputs; paramMap
// holds the custom parameters hooks add for the formulas.
package kd.taxc.bdtaxr.common.tctb.common.vo.formula;

import java.util.HashMap;
import java.util.Map;

public class FormulaCalVo {
    private Map<String, Object> paramMap = new HashMap<>();

    public Map<String, Object> getParamMap() { return paramMap; }

    public void setParamMap(Map<String, Object> paramMap) { this.paramMap = paramMap; }
}
