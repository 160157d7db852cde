// Stand-in for the platform's metadata cache: entity types come from the host store, which builds
// them from the form metadata files or grows them from the values that are set; a query entity
// (metadata type "query") comes from its metadata file.
package kd.bos.entity;

import kd.bos.host.Metadata;
import kd.bos.host.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        Metadata.FormMeta meta = Metadata.form(entityNumber);
        if (meta != null && "query".equals(meta.type)) {
            return QueryEntityType.of(meta);
        }
        return Store.type(entityNumber);
    }

    /** The type as freshly built from its metadata, not the one the store shares. */
    public static MainEntityType getDataEntityTypeNoCache(String entityNumber) {
        MainEntityType type = new MainEntityType(entityNumber);
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(entityNumber);
        if (meta != null) {
            Store.declare(type, meta);
        }
        return type;
    }
}
