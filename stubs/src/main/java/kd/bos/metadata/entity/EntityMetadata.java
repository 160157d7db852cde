// Stand-in for the platform's runtime entity metadata: the entity of a form's metadata file,
// whose "fieldIds" map field ids to field keys.
package kd.bos.metadata.entity;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Metadata;

public class EntityMetadata {
    private final String number;

    public EntityMetadata(String number) {
        this.number = number;
    }

    public String getKey() {
        return number;
    }

    /** The key of the field with this id, or the id itself when the metadata does not name it. */
    public String keyOfId(String fieldId) {
        Metadata.FormMeta meta = Metadata.form(number);
        JSONObject ids = meta == null ? null : meta.raw.getJSONObject("fieldIds");
        return ids != null && ids.getString(fieldId) != null ? ids.getString(fieldId) : fieldId;
    }

    /** The fields that the metadata names by id. */
    public java.util.List<EntityItem> getItems() {
        java.util.List<EntityItem> items = new java.util.ArrayList<>();
        Metadata.FormMeta meta = Metadata.form(number);
        JSONObject ids = meta == null ? null : meta.raw.getJSONObject("fieldIds");
        if (ids != null) {
            ids.forEach((id, key) -> items.add(new EntityItem(id, String.valueOf(key))));
        }
        return items;
    }
}
