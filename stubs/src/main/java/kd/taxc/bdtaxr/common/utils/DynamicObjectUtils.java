// Stand-in for the tax base module's DynamicObjectUtils (utils package): a field of a data object
// as text; a reference as its id, a date as yyyy-MM-dd.
package kd.taxc.bdtaxr.common.utils;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectUtils {
    public static String getDynamicObjectStringValue(DynamicObject obj, String field) {
        Object v = obj.get(field);
        return v instanceof DynamicObject ? Conv.toString(((DynamicObject) v).getPkValue()) : Conv.toString(v);
    }

    public static String getDateStringValue(DynamicObject obj, String field) {
        return obj.getDate(field) == null ? null : new java.text.SimpleDateFormat("yyyy-MM-dd").format(obj.getDate(field));
    }
}
