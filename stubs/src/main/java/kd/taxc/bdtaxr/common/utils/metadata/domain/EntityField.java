// Stand-in for the tax base module's EntityField (utils package): a field of an entity, its id
// and its type as the platform names it ("Decimal", "Text", "Date", "Basedata", ...).
package kd.taxc.bdtaxr.common.utils.metadata.domain;

public class EntityField {
    private final String fieldId;
    private final String fieldType;

    public EntityField(String fieldId, String fieldType) {
        this.fieldId = fieldId;
        this.fieldType = fieldType;
    }

    public String getFieldId() { return fieldId; }

    public String getFieldType() { return fieldType; }
}
