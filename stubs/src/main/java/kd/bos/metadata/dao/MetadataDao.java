// Stand-in for the platform's design metadata store: an entity's metadata is read from its form
// metadata file (kd.bos.host.Metadata), and its id is its number.
package kd.bos.metadata.dao;

import kd.bos.host.Metadata;
import kd.bos.metadata.entity.EntityMetadata;

public final class MetadataDao {
    private MetadataDao() {
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return Metadata.form(number) == null ? null : number;
    }

    /** The runtime metadata with this id, or null when there is none. */
    public static Object readRuntimeMeta(String id, MetaCategory category) {
        Metadata.FormMeta meta = Metadata.form(id);
        return meta == null ? null : new EntityMetadata(meta.entity, meta.caption);
    }
}
