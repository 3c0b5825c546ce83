// Stand-in for the platform's MainEntityType: an entity's main type. `getAllEntities` maps the
// entity and every entry (nested ones too) by name; `table` names the entity whose stored rows
// this one shares (metadata key "table"), or is this entity's own name.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends EntityType {
    private String table;

    public MainEntityType(String name) {
        super(name);
    }

    public String getTable() { return table == null ? name : table; }

    public void setTable(String table) { this.table = table; }

    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(name, this);
        collect(this, all);
        return all;
    }

    private static void collect(DynamicObjectType t, Map<String, EntityType> all) {
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof DynamicCollectionProperty) {
                DynamicObjectType item = ((DynamicCollectionProperty) p).getItemType();
                if (item instanceof EntityType) {
                    all.put(p.getName(), (EntityType) item);
                }
                collect(item, all);
            }
        }
    }
}
