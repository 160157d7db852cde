// Stand-in for the platform's field metadata: the key and kind of a field built at run time,
// turned into the map its field control sends to the client.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Field {
    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /** The field's metadata: its key and kind, and what the kind adds. */
    public Map<String, Object> createEditor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("key", key);
        map.put("type", getClass().getSimpleName());
        return map;
    }
}
