// Stand-in for the tax base module's DimensionVo: one dimension of a declaration request (its
// type and the chosen members).
package kd.taxc.bdtaxr.common.vo;

import java.util.List;

public class DimensionVo {
    private String dimensionType;
    private List<Object> dimensionMember;

    public void setDimensionType(String dimensionType) { this.dimensionType = dimensionType; }

    public void setDimensionMember(List<Object> dimensionMember) { this.dimensionMember = dimensionMember; }

    public String toString() { return dimensionType + "=" + dimensionMember; }
}
