// Stand-in for the tax base module's SheetCollectionVo: the sheets of a template.
package kd.taxc.bdtaxr.common.refactor.formula.model;

import java.util.ArrayList;
import java.util.List;

public class SheetCollectionVo {
    private List<SheetVo> sheetVos = new ArrayList<>();

    public List<SheetVo> getSheetVos() { return sheetVos; }

    public void setSheetVos(List<SheetVo> sheetVos) { this.sheetVos = sheetVos; }
}
