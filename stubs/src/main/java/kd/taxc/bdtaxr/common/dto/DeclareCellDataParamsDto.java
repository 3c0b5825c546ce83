// Stand-in for the tax base module's DeclareCellDataParamsDto: which report (declaration id) and
// which of its cells to read.
package kd.taxc.bdtaxr.common.dto;

import java.util.List;

public class DeclareCellDataParamsDto {
    private Long sbbId;
    private List<String> cellKeys;

    public Long getSbbId() { return sbbId; }

    public void setSbbId(Long sbbId) { this.sbbId = sbbId; }

    public List<String> getCellKeys() { return cellKeys; }

    public void setCellKeys(List<String> cellKeys) { this.cellKeys = cellKeys; }
}
