// Stand-in for the platform's metadata cache: entity types come from the host store, which builds
// them from the form metadata files or grows them from the values that are set.
package kd.bos.entity;

import kd.bos.host.Store;

public final class EntityMetadataCache {
    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return Store.type(entityNumber);
    }
}
