// Stand-in for the platform's MetadataDao: whether an entity number has metadata (a file under
// src/main/resources/metadata).
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataDao {
    public static boolean checkNumber(String number) {
        return EntityMetadataCache.getRawMetadata(number) != null;
    }
}
