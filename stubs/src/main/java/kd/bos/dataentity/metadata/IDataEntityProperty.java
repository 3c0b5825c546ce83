// Stand-in for the platform's IDataEntityProperty: one property of a data object type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    String getAlias();

    Class<?> getPropertyType();

    kd.bos.dataentity.entity.LocaleString getDisplayName();

    Object getValueFast(Object dataEntity);

    void setValueFast(Object dataEntity, Object value);

    default Object getValue(Object dataEntity) { return getValueFast(dataEntity); }

    default void setValue(Object dataEntity, Object value) { setValueFast(dataEntity, value); }
}
