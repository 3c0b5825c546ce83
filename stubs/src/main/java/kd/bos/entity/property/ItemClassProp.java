// Stand-in for the platform's ItemClassProp: a multi-type base-data field (metadata type
// "itemclass", "typeprop": the ItemClassTypeProp field of the same object) whose base entity is
// the value of that type field.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class ItemClassProp extends BasedataProp {
    private final String typePropName;

    public ItemClassProp(String name, String typePropName) {
        super(name, null);
        this.typePropName = typePropName;
    }

    /** The entity the field of `owner` refers to: the value of its type field. */
    public String getBaseEntityId(DynamicObject owner) {
        return owner == null ? null : owner.getString(typePropName);
    }
}
