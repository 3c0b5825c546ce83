// Stand-in for the tax base module's DimensionCollectionVo: the dimensions of a declaration request.
package kd.taxc.bdtaxr.common.vo;

import java.util.List;

public class DimensionCollectionVo {
    private final List<DimensionVo> dimensions;

    public DimensionCollectionVo(List<DimensionVo> dimensions) {
        this.dimensions = dimensions;
    }

    public String toString() { return String.valueOf(dimensions); }
}
