// Stand-in for the tax base module's DeclareDynamicRowCalculateServiceResult: what a cell-change
// hook hands back to the runtime: the cells to change (key -> new value), the dynamic rows to add
// and the dynamic rows to delete (region key -> rows).
package kd.taxc.bdtaxr.common.declare.model.result;

import java.util.Map;

public class DeclareDynamicRowCalculateServiceResult {
    private final Map<String, String> changeCells;
    private final Map<String, Object> addRows;
    private final Map<String, Object> deleteRows;

    public DeclareDynamicRowCalculateServiceResult(Map<String, String> changeCells, Map<String, Object> addRows, Map<String, Object> deleteRows) {
        this.changeCells = changeCells;
        this.addRows = addRows;
        this.deleteRows = deleteRows;
    }

    public Map<String, String> getChangeCells() { return changeCells; }

    public Map<String, Object> getAddRows() { return addRows; }

    public Map<String, Object> getDeleteRows() { return deleteRows; }
}
