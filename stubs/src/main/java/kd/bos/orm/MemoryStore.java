// Stand-in for the platform's database behind the ORM: an in-memory store of entity rows.
// Rows are DynamicObjects kept per table: an entity's own name, or the entity named by its
// metadata "table" (entities sharing a table share rows). Saving stores deep copies (new ids
// for new rows and entry rows); loading returns copies typed as the entity asked for.
// References to rows that are in the store are kept as ids and resolved on read.
// snapshot/restore back kd.bos.db.tx.TX. All new ids come from newId().
// The module's preset rows (class path `preset-data.json`: rows per entity, with their ids) are
// loaded at start and on every clear(), as the platform's database holds them.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.Conv;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;

public final class MemoryStore {
    /**
     * Ids count up from this value and go back to it on every clear(), so each scenario gets the
     * same ids, while the platform's DB.genLongId does not hand out a simple count that restarts.
     */
    public static final long FIRST_ID = 100001L;
    private static final Map<String, List<DynamicObject>> TABLES = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(FIRST_ID);

    static {
        loadPresets();
    }

    private MemoryStore() {
    }

    /** The one id generator: DB.genLongId, DBServiceHelper.genLongIds and DBUtils.getLongId use it. */
    public static long newId() { return IDS.getAndIncrement(); }

    /** The table (lower case) whose rows an entity reads and writes. */
    public static String table(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getTable().toLowerCase(Locale.ROOT);
    }

    /** The live rows of an entity's table. */
    public static synchronized List<DynamicObject> rows(String entity) {
        return TABLES.computeIfAbsent(table(entity), k -> new ArrayList<>());
    }

    /** Adds (or replaces, by id) a row as given, giving ids to it and its entry rows if missing. */
    public static synchronized void put(String entity, DynamicObject row) {
        assignIds(row);
        List<DynamicObject> rows = rows(entity);
        Object pk = row.getPkValue();
        for (int i = 0; i < rows.size(); i++) {
            if (Conv.compare(rows.get(i).getPkValue(), pk) == 0) {
                rows.set(i, row);
                return;
            }
        }
        rows.add(row);
    }

    /** The tables that hold rows. */
    public static synchronized Set<String> entities() {
        Set<String> s = new TreeSet<>();
        TABLES.forEach((k, v) -> { if (!v.isEmpty()) s.add(k); });
        return s;
    }

    /** Empties the store and restarts ids and code-rule numbers (a new scenario). */
    public static synchronized void clear() {
        TABLES.clear();
        IDS.set(FIRST_ID);
        kd.bos.servicehelper.coderule.CodeRuleServiceHelper.reset();
        loadPresets();
    }

    /** Seeds the rows of `preset-data.json` ({"entity": [rows]}) as given. */
    @SuppressWarnings("unchecked")
    private static void loadPresets() {
        try (java.io.InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream("preset-data.json")) {
            if (in != null) {
                com.alibaba.fastjson.JSON.parseObject(new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8))
                        .forEach((entity, rows) -> ((List<Object>) rows).forEach(r -> seed(entity, (Map<String, Object>) r)));
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public static synchronized Map<String, List<DynamicObject>> snapshot() {
        Map<String, List<DynamicObject>> copy = new LinkedHashMap<>();
        TABLES.forEach((k, rows) -> {
            List<DynamicObject> l = new ArrayList<>();
            rows.forEach(r -> l.add(r.copyTo(r.getDataEntityType())));
            copy.put(k, l);
        });
        return copy;
    }

    public static synchronized void restore(Map<String, List<DynamicObject>> snapshot) {
        TABLES.clear();
        TABLES.putAll(snapshot);
    }

    /** A copy of every row of the entity's table (safe to iterate while others save). */
    public static synchronized List<DynamicObject> copyOfRows(String entity) { return new ArrayList<>(rows(entity)); }

    /** The live stored row with this id, or null. */
    public static synchronized DynamicObject find(String entity, Object id) {
        for (DynamicObject r : rows(entity)) {
            if (Conv.compare(r.getPkValue(), id) == 0) {
                return r;
            }
        }
        return null;
    }

    /** A stored row copied as the entity's type. */
    public static DynamicObject load(String entity, DynamicObject stored) {
        return stored.copyTo(EntityMetadataCache.getDataEntityType(entity));
    }

    /** The referenced row (a copy), or an object holding only the id when the store lacks it. */
    public static DynamicObject findRef(String entity, Object id) {
        if (entity != null) {
            DynamicObject r = find(entity, id);
            if (r != null) {
                return load(entity, r);
            }
        }
        DynamicObjectType t = entity != null ? EntityMetadataCache.getDataEntityType(entity) : new BasedataEntityType("basedata");
        DynamicObject stub = new DynamicObject(t);
        stub.set("id", id);
        return stub;
    }

    /** Saves copies of the objects (new ids where missing) and returns the objects given. */
    public static synchronized DynamicObject[] save(DynamicObject[] objs) {
        for (DynamicObject o : objs) {
            assignIds(o);
            put(o.getDataEntityType().getName(), stored(o));
        }
        return objs;
    }

    /** Removes the rows of the entity's table that pass all filters; returns how many. */
    public static synchronized int delete(String entity, List<DynamicObject> victims) {
        List<DynamicObject> rows = rows(entity);
        int before = rows.size();
        rows.removeIf(victims::contains);
        return before - rows.size();
    }

    /**
     * Seeds one row from JSON-like data: a list is an entry (a list of maps), a map is a
     * referenced object, any other value is set as is (a reference may be given as its id).
     */
    public static DynamicObject seed(String entity, Map<String, Object> data) {
        DynamicObject o = fromMap(EntityMetadataCache.getDataEntityType(entity), data);
        put(entity, o);
        return o;
    }

    @SuppressWarnings("unchecked")
    public static DynamicObject fromMap(DynamicObjectType t, Map<String, Object> data) {
        DynamicObject o = new DynamicObject(t);
        data.forEach((k, v) -> {
            if (v instanceof List) {
                DynamicObjectCollection c = o.getDynamicObjectCollection(k);
                for (Object row : (List<Object>) v) {
                    c.add(fromMap(c.getDynamicObjectType(), (Map<String, Object>) row));
                }
            } else if (v instanceof Map) {
                IDataEntityProperty p = t.getProperty(k);
                String ref = p instanceof BasedataProp && ((BasedataProp) p).getBaseEntityId() != null ? ((BasedataProp) p).getBaseEntityId() : k;
                o.set(k, fromMap(EntityMetadataCache.getDataEntityType(ref), (Map<String, Object>) v));
            } else {
                o.set(k, v);
            }
        });
        return o;
    }

    /** The values set on an object, in property order, for dumps: entries as lists, references as ids. */
    public static Map<String, Object> toMap(DynamicObject o) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.getStoredValues().get(p.getName().toLowerCase(Locale.ROOT));
            if (!o.isValueSet(p.getName())) {
                continue;
            }
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                ((DynamicObjectCollection) v).forEach(r -> rows.add(toMap(r)));
                v = rows;
            } else if (v instanceof java.util.Date) {
                v = Conv.toString(v);
            } else {
                v = Conv.key(v);
            }
            m.put(p.getName(), v);
        }
        return m;
    }

    private static void assignIds(DynamicObject o) {
        Long pk = Conv.toLong(o.getPkValue());
        if (pk == null || pk == 0L) {
            o.set("id", newId());
        }
        for (IDataEntityProperty p : new ArrayList<>(o.getDataEntityType().getProperties())) {
            Object v = o.isValueSet(p.getName()) ? o.get(p.getName()) : null;
            if (v instanceof DynamicObjectCollection) {
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    assignIds(row);
                    if (row.getDataEntityType().getProperty("seq") != null) {
                        row.set("seq", seq++);
                    }
                }
            }
        }
    }

    private static DynamicObject stored(DynamicObject o) {
        DynamicObject c = o.copyTo(o.getDataEntityType());
        refsToIds(c);
        return c;
    }

    private static void refsToIds(DynamicObject o) {
        for (IDataEntityProperty p : new ArrayList<>(o.getDataEntityType().getProperties())) {
            if (!o.isValueSet(p.getName())) {
                continue;
            }
            Object v = o.getStoredValues().get(p.getName().toLowerCase(Locale.ROOT));
            if (v instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) v).forEach(MemoryStore::refsToIds);
            } else if (p instanceof BasedataProp && v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                String e = ref.getDataEntityType().getName();
                if (e != null && find(e, ref.getPkValue()) != null) {
                    o.set(p.getName(), ref.getPkValue());
                }
            }
        }
    }
}
