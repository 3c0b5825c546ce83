// Stand-in for the tax base module's DeclareResponseModel: the runtime's answer, the report's
// cell values by cell key.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.util.HashMap;
import java.util.Map;

public class DeclareResponseModel {
    private Map<String, String> data = new HashMap<>();
    private Map<String, Object> metaDataMap = new HashMap<>();

    public Map<String, String> getData() { return data; }

    public void setData(Map<String, String> data) { this.data = data; }

    public Map<String, Object> getMetaDataMap() { return metaDataMap; }

    public void setMetaDataMap(Map<String, Object> metaDataMap) { this.metaDataMap = metaDataMap; }
}
