// Stand-in for the platform's layout metadata of an entry grid column: its caption and field.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.form.field.FieldEdit;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;

public class EntryFieldAp extends ControlAp {
    private Field field;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    /** The column as sent to the client: key, caption and the field's settings. */
    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        map.put("caption", getName() == null ? getKey() : getName().getLocaleValue());
        if (field != null) {
            map.putAll(field.createColumn());
        }
        return map;
    }

    /** The column's editor control, keyed as the column. */
    public FieldEdit buildRuntimeControl() {
        FieldEdit edit = field.createEdit();
        edit.setKey(getKey());
        return edit;
    }
}
