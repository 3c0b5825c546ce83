// Stand-in for the tax base module's DynamicObjectUtils: rebuilds a data object from its JSON.
package kd.taxc.bdtaxr.common.db;

import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicObjectUtils {

    /**
     * A data object of the entity from a JSON object of its values: an array is an entry (rows of
     * JSON objects), a JSON object under a reference is the referenced object (or its "id").
     */
    public static DynamicObject serializeToDataEntity(String json, String entity) {
        DynamicObject obj = new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
        fill(obj, JSON.parseObject(json));
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject values) {
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            if (v instanceof JSONArray && obj.getDataEntityType().getProperty(e.getKey()) instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(e.getKey());
                for (Object row : (JSONArray) v) {
                    fill(rows.addNew(), (JSONObject) row);
                }
            } else if (v instanceof JSONObject) {
                obj.set(e.getKey(), ((JSONObject) v).get("id"));
            } else {
                obj.set(e.getKey(), v);
            }
        }
    }
}
