// Stand-in for the platform's DynamicObject: map-backed data object.
// - Property names are case-insensitive. Setting an undeclared property adds it to the type.
// - Declared fields read their default when unset (decimal 0, integer/long 0, boolean false,
//   text/combo ""); an entry reads as a collection (an unknown one as an empty collection).
// - A reference (BasedataProp) holds a DynamicObject or an id; an id is resolved from the
//   in-memory store (kd.bos.orm.MemoryStore) on read (an ItemClassProp's from the entity its type
//   field names). `<ref>_id` reads the referenced id.
// - Dotted paths (`org.number`, `entryentity.amount`) read through references and entries (the
//   first entry row); a key stored with a dot (a query row's `org.number`) is read as is.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.MemoryStore;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private Object parent;

    public DynamicObject(DynamicObjectType type) {
        this.type = type != null ? type : new DynamicObjectType("object");
    }

    public DynamicObjectType getDataEntityType() { return type; }

    public DynamicObjectType getDynamicObjectType() { return type; }

    public Object getParent() { return parent; }

    public void setParent(Object parent) { this.parent = parent; }

    /**
     * This always reads the property named id, whereas the platform reads the property that the
     * type declares as its primary key.
     */
    public Object getPkValue() { return get("id"); }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(lc(name));
    }

    /** True when the property holds a value of its own (not a default). */
    public boolean isValueSet(String name) { return values.containsKey(lc(name)); }

    public Object get(String name) {
        String k = lc(name);
        if (values.containsKey(k)) {
            return resolve(k, values.get(k));
        }
        IDataEntityProperty p = type.getProperty(name);
        if (p instanceof DynamicCollectionProperty) {
            return getDynamicObjectCollection(name);
        }
        if (p instanceof DynamicProperty) {
            return ((DynamicProperty) p).getDefaultValue();
        }
        if (k.endsWith("_id")) {
            String base = k.substring(0, k.length() - 3);
            if (type.getProperty(base) != null || values.containsKey(base)) {
                return Conv.key(get(base));
            }
        }
        if (k.indexOf('.') > 0) {
            List<Object> all = readPath(this, name, Collections.emptyMap());
            return all.isEmpty() ? null : all.get(0);
        }
        if ("number".equals(k) && type.getProperty("billno") != null) {
            return get("billno");  // a bill picked as base data: its number is the bill number
        }
        // A name that the type does not have reads as null here, whereas the platform's
        // DynamicObject throws when asked for a property its type lacks.
        return null;
    }

    public Object get(IDataEntityProperty p) { return get(p.getName()); }

    public Object get(int index) { return get(type.getProperties().get(index).getName()); }

    public void set(IDataEntityProperty p, Object value) { set(p.getName(), value); }

    public void set(int index, Object value) { set(type.getProperties().get(index).getName(), value); }

    public void set(String name, Object value) {
        String k = lc(name);
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && k.endsWith("_id") && type.getProperty(k.substring(0, k.length() - 3)) instanceof BasedataProp) {
            set(k.substring(0, k.length() - 3), value);
            return;
        }
        if (p == null) {
            p = type.ensureProperty(name, value);
        }
        if (p instanceof BasedataProp) {
            BasedataProp bp = (BasedataProp) p;
            if (value instanceof DynamicObject) {
                if (bp.getBaseEntityId() == null && !(bp instanceof ItemClassProp)) {
                    bp.setBaseEntityId(((DynamicObject) value).getDataEntityType().getName());
                }
            } else if (value != null) {
                Long id = Conv.toLong(value);
                value = id != null ? (id == 0L ? null : id) : (value.toString().isEmpty() ? null : value);
            }
        } else if (p instanceof DynamicCollectionProperty) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
            }
        } else if (p instanceof DynamicProperty) {
            value = Conv.toType(((DynamicProperty) p).getFieldType(), value);
        }
        values.put(k, value);
    }

    private Object resolve(String k, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return v;
        }
        IDataEntityProperty p = type.getProperty(k);
        if (p instanceof BasedataProp) {
            return MemoryStore.findRef(p instanceof ItemClassProp ? ((ItemClassProp) p).getBaseEntityId(this) : ((BasedataProp) p).getBaseEntityId(), v);
        }
        return v;
    }

    public String getString(String name) { return Conv.toString(get(name)); }

    /** The value as a BigDecimal; 0 when it is empty (as the platform reads an empty decimal or sum). */
    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Conv.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public long getLong(String name) {
        Long v = Conv.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) { return (int) getLong(name); }

    public boolean getBoolean(String name) { return Boolean.TRUE.equals(Conv.toBoolean(get(name))); }

    public Date getDate(String name) { return Conv.toDate(get(name)); }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        return MemoryStore.findRef(null, v);
    }

    public DynamicObject getDynamicObject(int index) { return getDynamicObject(type.getProperties().get(index).getName()); }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        String k = lc(name);
        Object v = values.get(k);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        if (!values.containsKey(k) && k.indexOf('.') > 0) {
            DynamicObjectCollection all = new DynamicObjectCollection(null, this);
            for (Object o : readPath(this, name, Collections.emptyMap())) {
                if (o instanceof DynamicObject) {
                    all.add((DynamicObject) o);
                }
            }
            return all;
        }
        IDataEntityProperty p = type.getProperty(name);
        DynamicCollectionProperty cp = p instanceof DynamicCollectionProperty ? (DynamicCollectionProperty) p : type.ensureEntry(name);
        DynamicObjectCollection c = new DynamicObjectCollection(cp.getItemType(), this);
        if (v instanceof List) {
            for (Object o : (List<?>) v) {
                if (o instanceof DynamicObject) {
                    c.add((DynamicObject) o);
                }
            }
        }
        values.put(lc(cp.getName()), c);
        return c;
    }

    /** A deep copy of this object, with type `t` (properties matched by name). */
    public DynamicObject copyTo(DynamicObjectType t) {
        DynamicObject c = new DynamicObject(t);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            IDataEntityProperty sp = type.getProperty(e.getKey());
            String name = sp != null ? sp.getName() : e.getKey();
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectType item = t.ensureEntry(name).getItemType();
                DynamicObjectCollection col = new DynamicObjectCollection(item, c);
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    col.add(row.copyTo(item));
                }
                v = col;
            } else if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                v = ref.copyTo(ref.getDataEntityType());
            } else if (v instanceof Date) {
                v = new Date(((Date) v).getTime());
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).clone();
            }
            IDataEntityProperty tp = t.getProperty(name);
            if (tp == null) {
                tp = t.ensureProperty(name, v);
            }
            c.values.put(lc(tp.getName()), v);
        }
        return c;
    }

    /** The values stored on this object (keys lower-case), for dumps. */
    public Map<String, Object> getStoredValues() { return Collections.unmodifiableMap(values); }

    /**
     * Every value a dotted path reaches from `o`: through references and through all rows of an
     * entry, unless `bind` (entry name in lower case -> row) fixes the row of that entry.
     */
    public static List<Object> readPath(DynamicObject o, String path, Map<String, DynamicObject> bind) {
        List<Object> out = new ArrayList<>();
        read(o, path.trim().split("\\."), 0, bind, out);
        return out;
    }

    private static void read(DynamicObject o, String[] segs, int i, Map<String, DynamicObject> bind, List<Object> out) {
        if (i > 0 || segs.length > 1) {
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            if (o.values.containsKey(lc(rest))) {
                out.add(o.get(rest));
                return;
            }
        }
        String seg = segs[i];
        IDataEntityProperty p = o.type.getProperty(seg);
        Object raw = o.values.get(lc(seg));
        if (p instanceof BasedataProp && raw != null && !(raw instanceof DynamicObject) && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
            out.add(raw);
            return;
        }
        if (p instanceof DynamicCollectionProperty || raw instanceof DynamicObjectCollection) {
            DynamicObject bound = bind.get(lc(seg));
            List<DynamicObject> rows = bind.containsKey(lc(seg)) ? (bound == null ? Collections.emptyList() : Collections.singletonList(bound))
                    : o.getDynamicObjectCollection(seg);
            if (i == segs.length - 1) {
                out.addAll(rows);
                return;
            }
            for (DynamicObject r : rows) {
                read(r, segs, i + 1, bind, out);
            }
            return;
        }
        Object v = o.get(seg);
        if (i == segs.length - 1) {
            out.add(v);
        } else if (v instanceof DynamicObject) {
            read((DynamicObject) v, segs, i + 1, bind, out);
        } else if (v != null && i == segs.length - 2 && "id".equalsIgnoreCase(segs[i + 1])) {
            out.add(v);
        } else {
            out.add(null);
        }
    }

    static String lc(String s) { return s.trim().toLowerCase(Locale.ROOT); }

    public String toString() { return type.getName() + values; }
}
