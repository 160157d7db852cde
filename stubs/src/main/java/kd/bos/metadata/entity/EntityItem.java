// Stand-in for the platform's item (field) of an entity's metadata: its id and key.
package kd.bos.metadata.entity;

public class EntityItem {
    private final String id;
    private final String key;

    public EntityItem(String id, String key) {
        this.id = id;
        this.key = key;
    }

    public String getId() {
        return id;
    }

    public String getKey() {
        return key;
    }
}
