// Stand-in for the tax base module's EngineModel: org, period (yyyy-MM-dd strings) and a map of
// custom values for one engine run. clone copies the custom map, since engines that run in
// parallel each add their own keys to it.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.util.HashMap;
import java.util.Map;

/**
 * The public constructor starts an empty custom map; a clone gets a new map with the same entries,
 * so keys added to the clone stay off the original.
 */
public class EngineModel {
    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final Map<String, Object> custom;

    public EngineModel(String orgId, String startDate, String endDate) {
        this(orgId, startDate, endDate, new HashMap<>());
    }

    private EngineModel(String orgId, String startDate, String endDate, Map<String, Object> custom) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.custom = custom;
    }

    public static EngineModel clone(EngineModel model) {
        return new EngineModel(model.orgId, model.startDate, model.endDate, new HashMap<>(model.custom));
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        custom.put(key, value);
    }

    public String getDeclareType() {
        Object t = custom.get("declaretype");
        return t == null ? null : t.toString();
    }
}
