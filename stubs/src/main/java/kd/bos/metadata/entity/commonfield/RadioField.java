// Stand-in for the platform's radio field metadata: the field's key, name and the items it stands for.
package kd.bos.metadata.entity.commonfield;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class RadioField extends Field {
    private LocaleString name;
    private String items;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public void setItems(String items) {
        this.items = items;
    }

    /** The editor the client shows for the field. */
    public Map<String, Object> createEditor() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", getId());
        map.put("key", getKey());
        map.put("type", "radio");
        map.put("name", name == null ? null : name.getLocaleValue());
        map.put("items", items);
        return map;
    }

    @Override
    public kd.bos.form.field.FieldEdit createEdit() {
        return new kd.bos.form.field.FieldEdit();
    }
}
