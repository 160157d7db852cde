// Stand-in for the platform's field control metadata: a field placed on a form, with its field
// metadata, hidden flag and style.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {
    private Field field;
    private boolean hidden;
    private Style style;

    public Field getField() {
        return field;
    }

    public void setField(Field field) {
        this.field = field;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (field != null) {
            Map<String, Object> column = new java.util.LinkedHashMap<>();
            column.put("key", field.getKey());
            column.putAll(field.createColumn());
            map.put("field", column);
        }
        if (hidden) {
            map.put("hidden", true);
        }
        if (style != null && style.getMargin() != null && style.getMargin().getLeft() != null) {
            map.put("marginLeft", style.getMargin().getLeft());
        }
        return map;
    }
}
