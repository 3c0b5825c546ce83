// Stand-in for the platform's import save: turns a parsed row into a data object of the entity
// (references given as {"id":..} or {"number":..}, "<ref>.id" keys, entries as arrays) and saves
// it by import type: "new" adds and refuses a row whose key fields match a stored row,
// "override" updates the matching row and refuses a row without one, "overridenew" updates or
// adds. Only the imported fields of a matching row change.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class ImportSaver {
    private ImportSaver() {
    }

    /** The per-row plug-ins' default save: option "entity", "importtype", "keyfields". */
    public static List<Object> saveRow(Map<String, Object> data, Map<String, Object> option, List<ImportLogger.ImportLog> logs) {
        List<String> errors = new ArrayList<>();
        Object id = save((String) option.get("entity"), data, String.valueOf(option.getOrDefault("importtype", "new")),
                String.valueOf(option.getOrDefault("keyfields", "billno")), errors);
        errors.forEach(e -> logs.add(new ImportLogger.ImportLog(e)));
        return id == null ? Collections.emptyList() : Collections.singletonList(id);
    }

    /** Saves one row; returns its id, or null with the reasons in errors. */
    public static Object save(String entity, Map<String, Object> data, String importType, String keyFields, List<String> errors) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        fill(obj, data, errors);
        if (!errors.isEmpty()) {
            return null;
        }
        DynamicObject match = findMatch(entity, obj, keyFields);
        if (match == null && "override".equals(importType)) {
            errors.add("No stored row matches the key fields " + keyFields + ".");
            return null;
        }
        if (match != null && !"override".equals(importType) && !"overridenew".equals(importType)) {
            errors.add("A row with the same " + keyFields + " exists.");
            return null;
        }
        if (match != null) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(match.getPkValue(), entity);
            copy(obj, stored, data.keySet());
            obj = stored;
        }
        SaveServiceHelper.save(new DynamicObject[]{obj});
        return obj.getPkValue();
    }

    private static DynamicObject findMatch(String entity, DynamicObject obj, String keyFields) {
        List<QFilter> filters = new ArrayList<>();
        for (String key : keyFields.split(",")) {
            String k = key.trim();
            Object v = obj.getDataEntityType().getProperty(k) instanceof BasedataProp ? obj.get(k + "_id") : obj.get(k);
            if (v == null || "id".equals(k) && "0".equals(String.valueOf(v))) {
                return null;
            }
            filters.add(new QFilter(k, "=", v));
        }
        return QueryServiceHelper.queryOne(entity, "id", filters.toArray(new QFilter[0]));
    }

    private static void copy(DynamicObject from, DynamicObject to, Iterable<String> keys) {
        for (String key : keys) {
            String k = key.contains(".") ? key.substring(0, key.indexOf('.')) : key;
            if ("id".equalsIgnoreCase(k)) {
                continue;
            }
            if (to.getDataEntityType().getProperty(k) instanceof DynamicCollectionProperty) {
                DynamicObjectCollection target = to.getDynamicObjectCollection(k);
                target.clear();
                for (DynamicObject row : from.getDynamicObjectCollection(k)) {
                    DynamicObject copy = target.addNew();
                    row.getDataEntityType().getProperties().forEach(p -> {
                        if (!"id".equals(p.getName()) && row.isValueSet(p.getName())) {
                            copy.set(p.getName(), row.get(p.getName()));
                        }
                    });
                }
            } else {
                to.set(k, from.get(k));
            }
        }
    }

    /** Sets the row's values on the object; an unknown reference is an error. */
    @SuppressWarnings("unchecked")
    public static void fill(DynamicObject obj, Map<String, Object> data, List<String> errors) {
        DynamicObjectType type = obj.getDataEntityType();
        for (Map.Entry<String, Object> e : data.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (key.contains(".")) {
                String base = key.substring(0, key.indexOf('.'));
                if (type.getProperty(base) instanceof BasedataProp) {
                    setRef(obj, (BasedataProp) type.getProperty(base), Collections.singletonMap(key.substring(base.length() + 1), v), errors);
                }
                continue;
            }
            IDataEntityProperty p = type.getProperty(key);
            if (p instanceof BasedataProp) {
                setRef(obj, (BasedataProp) p, v, errors);
            } else if (p instanceof DynamicCollectionProperty) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(key);
                if (v instanceof List) {
                    for (Object r : (List<Object>) v) {
                        fill(rows.addNew(), (Map<String, Object>) r, errors);
                    }
                }
            } else if (v instanceof Map) {
                Object id = ((Map<String, Object>) v).get("id");
                if (id != null) {
                    obj.set(key, id);
                }
            } else if (!"id".equalsIgnoreCase(key) || v != null && !String.valueOf(v).isEmpty()) {
                obj.set(key, v);
            }
        }
    }

    /** A reference by id, or looked up by the other keys given (number, name, ...). */
    @SuppressWarnings("unchecked")
    private static void setRef(DynamicObject obj, BasedataProp p, Object v, List<String> errors) {
        Object id = null;
        Map<String, Object> keys = new java.util.LinkedHashMap<>();
        if (v instanceof Map) {
            ((Map<String, Object>) v).forEach((k, x) -> {
                if (!"id".equals(k) && x != null && !String.valueOf(x).isEmpty()) {
                    keys.put(k, x);
                }
            });
            id = ((Map<String, Object>) v).get("id");
        } else if (v != null && String.valueOf(v).matches("-?\\d+")) {
            id = v;
        } else if (v != null && !String.valueOf(v).isEmpty()) {
            keys.put("number", v);
        }
        if ((id == null || String.valueOf(id).isEmpty()) && !keys.isEmpty()) {
            String ref = p.getBaseEntityId();
            QFilter[] filters = keys.entrySet().stream().map(e -> new QFilter(e.getKey(), "=", e.getValue())).toArray(QFilter[]::new);
            DynamicObject found = ref == null ? null : QueryServiceHelper.queryOne(ref, "id", filters);
            if (found == null) {
                errors.add(String.format("“%s”: no %s with %s.", p.getName(), ref, keys));
                return;
            }
            id = found.get("id");
        }
        obj.set(p.getName(), id == null || String.valueOf(id).isEmpty() ? null : id);
    }
}
