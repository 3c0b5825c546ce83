// Stand-in for the tax base module's BeanCopyUtils: copies a data object's values into a new one
// of the same type, without its id (entry rows get new ids too); or copies the header values
// (id included, entries left out) into an object of another entity.
package kd.taxc.bdtaxr.common.util.bean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class BeanCopyUtils {
    public static DynamicObject copyDataExcludePKId(DynamicObject source) {
        DynamicObject copy = source.copyTo(source.getDataEntityType());
        clearIds(copy);
        return copy;
    }

    /** Copies every header value of source whose field the target's entity also has; no entries. */
    public static void copyDynamicObjectWithoutEntity(DynamicObject source, DynamicObject target) {
        source.getStoredValues().forEach((k, v) -> {
            if (!(v instanceof DynamicObjectCollection) && target.getDataEntityType().getProperty(k) != null) {
                target.set(k, source.get(k));
            }
        });
    }

    private static void clearIds(DynamicObject o) {
        o.set("id", null);
        o.getStoredValues().values().stream().filter(v -> v instanceof DynamicObjectCollection)
                .forEach(c -> ((DynamicObjectCollection) c).forEach(BeanCopyUtils::clearIds));
    }
}
