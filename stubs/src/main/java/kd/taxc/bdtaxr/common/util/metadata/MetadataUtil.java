// Stand-in for the tax base module's MetadataUtil (util.metadata): field lists and fields of an
// entity, read from its metadata (EntityMetadataCache).
package kd.taxc.bdtaxr.common.util.metadata;

import java.util.stream.Collectors;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;

public class MetadataUtil {
    /** The header fields of the entity (entries left out), as a select list. */
    public static String getAllFieldToQuery(String entity) {
        return EntityMetadataCache.getDataEntityType(entity).getProperties().stream()
                .filter(p -> !(p instanceof DynamicCollectionProperty)).map(IDataEntityProperty::getName).collect(Collectors.joining(","));
    }

    /** The field of the entity, or null when it has none of that name. */
    public static IDataEntityProperty findProp(String entity, String field) {
        return EntityMetadataCache.getDataEntityType(entity).getProperty(field);
    }
}
