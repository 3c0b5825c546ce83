// Stand-in for the platform's ImportEntityMapping: the columns of an import (the entity's fields
// that the rows carry) with their properties, and the same for each entry the rows carry.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ImportEntityMapping {
    public static class ColInfo {
        private final IDataEntityProperty property;

        public ColInfo(IDataEntityProperty property) {
            this.property = property;
        }

        public IDataEntityProperty getProperty() { return property; }
    }

    private final DynamicObjectType entityType;
    private final Map<String, ColInfo> cols = new LinkedHashMap<>();
    private final Map<String, ImportEntityMapping> entries = new LinkedHashMap<>();

    public ImportEntityMapping(DynamicObjectType entityType) {
        this.entityType = entityType;
    }

    /** The mapping of the declared fields and entries that the rows carry. */
    @SuppressWarnings("unchecked")
    public static ImportEntityMapping of(DynamicObjectType type, Collection<? extends Map<String, Object>> rows) {
        ImportEntityMapping m = new ImportEntityMapping(type);
        for (Map<String, Object> row : rows) {
            for (Map.Entry<String, Object> e : row.entrySet()) {
                IDataEntityProperty p = type.getProperty(e.getKey());
                if (p instanceof DynamicCollectionProperty) {
                    List<Map<String, Object>> items = new ArrayList<>();
                    rows.forEach(r -> {
                        Object v = r.get(e.getKey());
                        if (v instanceof List) {
                            ((List<Object>) v).forEach(i -> items.add((Map<String, Object>) i));
                        }
                    });
                    m.entries.put(e.getKey(), of(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), items));
                } else if (p != null) {
                    m.cols.put(e.getKey(), new ColInfo(p));
                }
            }
        }
        return m;
    }

    public DynamicObjectType getEntityType() { return entityType; }

    public Map<String, ColInfo> getCols() { return cols; }

    public Map<String, ImportEntityMapping> getEntries() { return entries; }
}
