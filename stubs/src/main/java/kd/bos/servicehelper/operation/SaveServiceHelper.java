// Stand-in for the platform's SaveServiceHelper: stores copies of the objects in the in-memory
// store (new ids for new objects and entry rows, set on the objects given).
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;

public class SaveServiceHelper {
    public static DynamicObject[] save(DynamicObject[] objs) {
        return MemoryStore.save(objs);
    }

    public static DynamicObject[] save(List<DynamicObject> objs) {
        return save(objs.toArray(new DynamicObject[0]));
    }

    public static DynamicObject[] save(DynamicObject obj) {
        return save(new DynamicObject[]{obj});
    }

    public static void update(DynamicObject[] objs) {
        MemoryStore.save(objs);
    }

    public static void update(DynamicObject obj) {
        MemoryStore.save(new DynamicObject[]{obj});
    }
}
