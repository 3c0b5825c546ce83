// Stand-in for the tax base module's DeclareChangeDataCheckCustomVo: a cell edit as the
// declaration-report runtime reports it (the changed cell and value, or for model version 3 the
// changed cells as a map), the sheets (id -> name) with their cell keys, the report's current
// values and the cells' field types.
package kd.taxc.bdtaxr.common.vo;

import java.util.Map;

import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;

public class DeclareChangeDataCheckCustomVo {
    private String version;
    private String changeCellId;
    private String changeCellValue;
    private Map<String, Object> changeCellMap;
    private Map<String, String> sheetIdNames;
    private Map<String, Map<String, String>> sheetCellMap;
    private Map<String, String> currentMap;
    private Map<String, EntityField> typeMap;

    public String getVersion() { return version; }

    public void setVersion(String version) { this.version = version; }

    public String getChangeCellId() { return changeCellId; }

    public void setChangeCellId(String changeCellId) { this.changeCellId = changeCellId; }

    public String getChangeCellValue() { return changeCellValue; }

    public void setChangeCellValue(String changeCellValue) { this.changeCellValue = changeCellValue; }

    public Map<String, Object> getChangeCellMap() { return changeCellMap; }

    public void setChangeCellMap(Map<String, Object> changeCellMap) { this.changeCellMap = changeCellMap; }

    public Map<String, String> getSheetIdNames() { return sheetIdNames; }

    public void setSheetIdNames(Map<String, String> sheetIdNames) { this.sheetIdNames = sheetIdNames; }

    public Map<String, Map<String, String>> getSheetCellMap() { return sheetCellMap; }

    public void setSheetCellMap(Map<String, Map<String, String>> sheetCellMap) { this.sheetCellMap = sheetCellMap; }

    public Map<String, String> getCurrentMap() { return currentMap; }

    public void setCurrentMap(Map<String, String> currentMap) { this.currentMap = currentMap; }

    public Map<String, EntityField> getTypeMap() { return typeMap; }

    public void setTypeMap(Map<String, EntityField> typeMap) { this.typeMap = typeMap; }
}
