// Stand-in for the platform's FieldProp: a field of an entity (type from metadata, see
// kd.bos.entity.EntityMetadataCache).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty {
    public FieldProp(String name, String fieldType) {
        super(name, fieldType);
    }

    private boolean mustInput;

    public boolean isMustInput() { return mustInput; }

    public void setMustInput(boolean mustInput) { this.mustInput = mustInput; }
}
