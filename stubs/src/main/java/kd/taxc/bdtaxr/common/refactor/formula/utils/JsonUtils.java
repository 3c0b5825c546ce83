// Stand-in for the tax base module's formula JsonUtils: a JSON object as a text map (blank = empty).
package kd.taxc.bdtaxr.common.refactor.formula.utils;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class JsonUtils {
    public static Map<String, String> strToMap(String json) {
        Map<String, String> map = new HashMap<>();
        if (json != null && !json.trim().isEmpty()) {
            JSONObject o = JSON.parseObject(json);
            o.forEach((k, v) -> map.put(k, v == null ? null : String.valueOf(v)));
        }
        return map;
    }
}
