// Stand-in for the platform's DeleteServiceHelper: removes rows from the in-memory store.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StoreQuery;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        return MemoryStore.delete(entity, StoreQuery.match(entity, filters, null));
    }

    public static int delete(String entity, Object[] pks) {
        return delete(entity, new QFilter[]{new QFilter("id", "in", pks)});
    }
}
