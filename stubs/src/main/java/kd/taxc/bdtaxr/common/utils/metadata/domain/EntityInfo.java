// Stand-in for the tax base module's EntityInfo: an entity's header fields.
package kd.taxc.bdtaxr.common.utils.metadata.domain;

import java.util.List;

public class EntityInfo {
    private final List<EntityField> fieldList;

    public EntityInfo(List<EntityField> fieldList) { this.fieldList = fieldList; }

    public List<EntityField> getFieldList() { return fieldList; }
}
