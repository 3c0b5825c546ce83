// Stand-in for the platform's simple dynamic property: a named, typed field of a DynamicObjectType.
// `fieldType` is the metadata type name (text, decimal, integer, long, boolean, date, basedata,
// combo, ...); values set through a DynamicObject are converted to it.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    protected String name;
    protected String alias;
    protected String fieldType;
    protected LocaleString displayName;
    protected boolean noDefault;

    public DynamicProperty() {
    }

    public DynamicProperty(String name, String fieldType) {
        this.name = name;
        this.fieldType = fieldType == null ? "object" : fieldType;
    }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getAlias() { return alias; }

    public void setAlias(String alias) { this.alias = alias; }

    public String getFieldType() { return fieldType; }

    public LocaleString getDisplayName() { return displayName; }

    public void setDisplayName(LocaleString displayName) { this.displayName = displayName; }

    public Class<?> getPropertyType() {
        switch (fieldType) {
            case "decimal": return BigDecimal.class;
            case "integer": return Integer.class;
            case "long": case "basedataid": return Long.class;
            case "boolean": return Boolean.class;
            case "date": return Date.class;
            case "basedata": return DynamicObject.class;
            case "text": case "combo": return String.class;
            default: return Object.class;
        }
    }

    /** Marks a field that has no default value: unset, it reads null (metadata "default": null). */
    public void setNoDefault(boolean noDefault) { this.noDefault = noDefault; }

    /** The value an unset field reads as. */
    public Object getDefaultValue() {
        if (noDefault) {
            return null;
        }
        switch (fieldType) {
            case "decimal": return BigDecimal.ZERO;
            case "integer": return 0;
            case "long": return 0L;
            case "boolean": return Boolean.FALSE;
            case "text": case "combo": return "";
            default: return null;
        }
    }

    public Object getValueFast(Object dataEntity) { return ((DynamicObject) dataEntity).get(name); }

    public void setValueFast(Object dataEntity, Object value) { ((DynamicObject) dataEntity).set(name, value); }

    public String toString() { return name; }
}
