// Stand-in for the platform's ItemClassTypeProp: the field that names the entity an item-class
// field refers to (metadata type "itemclasstype", items like a combo), with the allowed types.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class ItemClassTypeProp extends ComboProp {
    private final Map<String, DynamicObjectType> itemTypes = new LinkedHashMap<>();

    public ItemClassTypeProp(String name) {
        super(name);
        this.fieldType = "itemclasstype";
    }

    public Map<String, DynamicObjectType> getItemTypes() { return itemTypes; }
}
