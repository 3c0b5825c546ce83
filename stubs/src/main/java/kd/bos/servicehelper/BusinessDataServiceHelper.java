// Stand-in for the platform's BusinessDataServiceHelper: loads whole data objects (copies, with
// entries and references) from the in-memory store. The select fields are not needed to cut
// the objects: every field comes back. Pages: rows [pageIndex * pageSize, + pageSize).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StoreQuery;

public class BusinessDataServiceHelper {
    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return load(entity, selectFields, filters, null);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return load(entity, filters, orderBy, 0, Integer.MAX_VALUE);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        return load(entity, filters, orderBy, 0, top);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters, String orderBy, int pageIndex, int pageSize) {
        return load(entity, filters, orderBy, (long) pageIndex * pageSize, pageSize);
    }

    private static DynamicObject[] load(String entity, QFilter[] filters, String orderBy, long from, int count) {
        List<DynamicObject> rows = StoreQuery.match(entity, filters, orderBy);
        List<DynamicObject> out = new ArrayList<>();
        for (long i = from; i < rows.size() && out.size() < count; i++) {
            out.add(MemoryStore.load(entity, rows.get((int) i)));
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> out = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject r = MemoryStore.find(type.getName(), pk);
            if (r != null) {
                out.add(MemoryStore.load(type.getName(), r));
            }
        }
        return out.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject r = MemoryStore.find(entity, pk);
        return r == null ? null : MemoryStore.load(entity, r);
    }

    public static DynamicObject loadSingle(Object pk, String entity, String selectFields) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return loadSingle(pk, type.getName());
    }

    public static DynamicObject loadSingle(String entity, String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(entity, filters, null, 0, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public static DynamicObject loadSingle(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    /**
     * This stub keeps no cache: each call reads the in-memory store anew, unlike the platform,
     * which serves the object from its cache.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /**
     * As above, the filters run straight on the store here, with no cache in between.
     */
    public static DynamicObject loadSingleFromCache(String entity, QFilter[] filters) {
        return loadSingle(entity, null, filters);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
