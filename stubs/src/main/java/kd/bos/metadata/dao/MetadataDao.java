// Stand-in for the platform's metadata store: the metadata of a form is its metadata file, and a
// form's id is its number.
package kd.bos.metadata.dao;

import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return new EntityMetadata(id);
    }
}
