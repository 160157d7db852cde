// Stand-in for the platform's metadata store: a design's id is its number, and the runtime metadata
// of an entity is read from the host's form metadata files.
package kd.bos.metadata.dao;

import kd.bos.host.Metadata;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    /** The id of the design with this number: the number itself when the host knows the form. */
    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    public static Object readRuntimeMeta(String id, MetaCategory category) {
        return id == null ? null : new EntityMetadata(id);
    }
}
