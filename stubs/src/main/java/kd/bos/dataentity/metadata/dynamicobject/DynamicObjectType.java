// Stand-in for the platform's DynamicObjectType: a named type with ordered, case-insensitive
// properties. Types come from metadata files (see kd.bos.entity.EntityMetadataCache); a property
// that is set but not declared is added from use (see DynamicObject.set).
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;

public class DynamicObjectType implements IDataEntityType {
    protected String name;
    protected String alias;
    protected DynamicObjectType parent;
    protected final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType() {
    }

    public DynamicObjectType(String name) {
        this.name = name;
        FieldProp id = new FieldProp("id", "long");
        id.setAlias("fid");
        properties.add(id);
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public DynamicObjectType getParent() { return parent; }

    public void setParent(DynamicObjectType parent) { this.parent = parent; }

    public DataEntityPropertyCollection getProperties() { return properties; }

    public IDataEntityProperty getProperty(String name) { return properties.get(name); }

    public void addProperty(IDataEntityProperty p) { properties.add(p); }

    /** Adds, on first use, a property fit for the value it is set with. */
    public synchronized IDataEntityProperty ensureProperty(String propName, Object sample) {
        IDataEntityProperty p = properties.get(propName);
        if (p != null) {
            return p;
        }
        if (sample instanceof DynamicObjectCollection) {
            DynamicObjectType item = ((DynamicObjectCollection) sample).getDynamicObjectType();
            p = new DynamicCollectionProperty(propName, item != null ? item : newEntryType(propName));
        } else if (sample instanceof DynamicObject) {
            p = new BasedataProp(propName, ((DynamicObject) sample).getDataEntityType().getName());
        } else {
            p = new FieldProp(propName, null);
        }
        properties.add(p);
        return p;
    }

    /** Adds an empty entry property (an entry read before it was declared). */
    public synchronized DynamicCollectionProperty ensureEntry(String entryName) {
        IDataEntityProperty p = properties.get(entryName);
        if (p instanceof DynamicCollectionProperty) {
            return (DynamicCollectionProperty) p;
        }
        DynamicCollectionProperty cp = new DynamicCollectionProperty(entryName, newEntryType(entryName));
        properties.add(cp);
        return cp;
    }

    private DynamicObjectType newEntryType(String entryName) {
        EntityType t = new EntityType(entryName);
        t.setParent(this);
        return t;
    }

    public String toString() { return name; }
}
