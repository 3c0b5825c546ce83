// Stand-in for the platform's DynamicCollectionProperty: an entry (collection of rows) of a type.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DynamicCollectionProperty extends DynamicProperty {
    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name, "entry");
        this.itemType = itemType;
    }

    public DynamicObjectType getDynamicCollectionItemPropertyType() { return itemType; }

    public DynamicObjectType getItemType() { return itemType; }

    @Override
    public Class<?> getPropertyType() { return DynamicObjectCollection.class; }

    @Override
    public Object getValueFast(Object dataEntity) { return ((DynamicObject) dataEntity).getDynamicObjectCollection(name); }
}
