// Stand-in for the platform's QueryServiceHelper: queries on the in-memory store returning
// flat rows keyed by the select aliases (see kd.bos.orm.query.StoreQuery for select lists,
// entry paths and order by).
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.query.StoreQuery;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters) {
        return query(entity, select, filters, null);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy) {
        return StoreQuery.run(entity, select, filters, orderBy, 0, -1).toCollection(entity);
    }

    public static DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        return StoreQuery.run(entity, select, filters, orderBy, 0, top).toCollection(entity);
    }

    public static DynamicObjectCollection query(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        return query(entity, select, filters, orderBy);
    }

    public static DynamicObject queryOne(String entity, String select, QFilter[] filters) {
        DynamicObjectCollection rows = StoreQuery.run(entity, select, filters, null, 0, 1).toCollection(entity);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !StoreQuery.match(entity, filters, null).isEmpty();
    }

    /** A primary key; a QFilter given here is taken as the filter (callers pass one so). */
    public static boolean exists(String entity, Object pk) {
        return exists(entity, pk instanceof QFilter ? new QFilter[]{(QFilter) pk} : new QFilter[]{new QFilter("id", "=", pk)});
    }

    public static DataSet queryDataSet(String algoKey, String entity, String select, QFilter[] filters, String orderBy) {
        StoreQuery q = StoreQuery.run(entity, select, filters, orderBy, 0, -1);
        return new DataSet(q.columns, q.rows);
    }
}
