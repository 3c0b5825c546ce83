// Stand-in for the tax base module's TaxDeclareSaveDataDto: the cells the declaration-report
// runtime is about to save (cell key -> value) with the report's org and period.
package kd.taxc.bdtaxr.common.dto;

import java.util.HashMap;
import java.util.Map;

public class TaxDeclareSaveDataDto {
    private Long orgId;
    private String skssqq;
    private String skssqz;
    private Map<String, String> newMaps = new HashMap<>();

    public Long getOrgId() { return orgId; }

    public void setOrgId(Long orgId) { this.orgId = orgId; }

    public String getSkssqq() { return skssqq; }

    public void setSkssqq(String skssqq) { this.skssqq = skssqq; }

    public String getSkssqz() { return skssqz; }

    public void setSkssqz(String skssqz) { this.skssqz = skssqz; }

    public Map<String, String> getNewMaps() { return newMaps; }

    public void setNewMaps(Map<String, String> newMaps) { this.newMaps = newMaps; }
}
