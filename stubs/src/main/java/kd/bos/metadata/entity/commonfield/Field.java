// Stand-in for the platform's design metadata of a field: its key, settings, the column map it
// sends to the client and the editor control it runs as.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.Features;
import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.EntityMetadata;

public abstract class Field {
    private String id;
    private String key;
    private boolean enableNull;
    private Features features;
    private EntityMetadata entityMetadata;
    private Object defValue;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    public void setFeatures(Features features) {
        this.features = features;
    }

    public void setEntityMetadata(EntityMetadata entityMetadata) {
        this.entityMetadata = entityMetadata;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    /** The field's settings as sent to the client. */
    public Map<String, Object> createColumn() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("type", getClass().getSimpleName());
        map.put("enableNull", enableNull);
        if (defValue != null) {
            map.put("defValue", defValue);
        }
        return map;
    }

    /** A new editor control of this kind of field. */
    public abstract FieldEdit createEdit();
}
