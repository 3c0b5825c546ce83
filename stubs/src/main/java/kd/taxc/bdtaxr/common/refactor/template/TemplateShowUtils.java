// Stand-in for the tax base module's TemplateShowUtils: a cell's cell-type text (a JSON object of
// attributes, e.g. {"hyperLinkClick": {"plugin": ..., "param": {...}}}) as attribute -> text (an
// object value as its JSON text); empty for blank or non-JSON text.
package kd.taxc.bdtaxr.common.refactor.template;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class TemplateShowUtils {
    public static Map<String, String> parseCellType(String cellType) {
        Map<String, String> items = new HashMap<>();
        if (cellType == null || !cellType.trim().startsWith("{")) {
            return items;
        }
        JSONObject json = JSON.parseObject(cellType);
        json.forEach((k, v) -> items.put(k, v == null ? null : v instanceof String ? (String) v : JSON.toJSONString(v)));
        return items;
    }
}
