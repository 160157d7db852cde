// Stand-in for the platform's design metadata of an entity: its number and caption.
package kd.bos.metadata.entity;

public class EntityMetadata {
    private final String key;
    private final String name;

    public EntityMetadata(String key, String name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    /** The key of the field with this id (the entity's metadata file names ids under "fieldIds"), or the id itself. */
    public String keyOfId(String fieldId) {
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(key);
        com.alibaba.fastjson.JSONObject ids = meta == null ? null : meta.raw.getJSONObject("fieldIds");
        return ids != null && ids.getString(fieldId) != null ? ids.getString(fieldId) : fieldId;
    }

    /** The fields that the metadata names by id. */
    public java.util.List<EntityItem> getItems() {
        java.util.List<EntityItem> items = new java.util.ArrayList<>();
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(key);
        com.alibaba.fastjson.JSONObject ids = meta == null ? null : meta.raw.getJSONObject("fieldIds");
        if (ids != null) {
            ids.forEach((id, k) -> items.add(new EntityItem(id, String.valueOf(k))));
        }
        return items;
    }
}
