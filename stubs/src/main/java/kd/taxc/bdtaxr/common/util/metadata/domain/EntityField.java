// Stand-in for the tax base module's EntityField (util package): a report cell's field type
// ("Decimal", "Text", "Basedata", ...) and display format.
package kd.taxc.bdtaxr.common.util.metadata.domain;

public class EntityField implements Cloneable {
    private String fieldId;
    private String fieldType;
    private String formatStr;
    private Integer scale;

    public String getFieldId() { return fieldId; }

    public void setFieldId(String fieldId) { this.fieldId = fieldId; }

    public String getFieldType() { return fieldType; }

    public void setFieldType(String fieldType) { this.fieldType = fieldType; }

    public String getFormatStr() { return formatStr; }

    public void setFormatStr(String formatStr) { this.formatStr = formatStr; }

    public Integer getScale() { return scale; }

    public void setScale(Integer scale) { this.scale = scale; }

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
