// Stand-in for the tax base module's MetadataUtil (utils package): an entity's header fields from
// its metadata, as a select list and with their types ("decimal" -> "Decimal").
package kd.taxc.bdtaxr.common.utils.metadata;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.taxc.bdtaxr.common.utils.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.utils.metadata.domain.EntityInfo;

public class MetadataUtil {
    public static String getAllFieldString(String entity) {
        return getEntityById(entity).getFieldList().stream().map(EntityField::getFieldId).collect(Collectors.joining(","));
    }

    public static EntityInfo getEntityById(String entity) {
        List<EntityField> fields = new ArrayList<>();
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if (p instanceof DynamicProperty && !(p instanceof DynamicCollectionProperty)) {
                String t = ((DynamicProperty) p).getFieldType();
                t = t == null || t.isEmpty() ? "Text" : Character.toUpperCase(t.charAt(0)) + t.substring(1);
                fields.add(new EntityField(p.getName(), t));
            }
        }
        return new EntityInfo(fields);
    }
}
