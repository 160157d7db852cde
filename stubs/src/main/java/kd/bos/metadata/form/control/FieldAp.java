// Stand-in for the platform's field control metadata: a field placed on a form, with its field
// metadata, hidden flag and style.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;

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
            map.put("item", field instanceof kd.bos.metadata.entity.commonfield.RadioField
                ? ((kd.bos.metadata.entity.commonfield.RadioField) field).createEditor() : column);
        }
        if (width != null) {
            map.put("w", width.getLocaleValue());
        }
        if (fieldForeColor != null) {
            map.put("fc", fieldForeColor);
        }
        if (fieldFontSize > 0) {
            map.put("fs", fieldFontSize);
        }
        if (hidden) {
            map.put("hidden", true);
        }
        if (style != null && style.getMargin() != null && !style.getMargin().toMap().isEmpty()) {
            map.put("margin", style.getMargin().toMap());
        }
        return map;
    }

    private LocaleString width;

    private String fieldForeColor;

    private int fieldFontSize;

    public void setField(RadioField field) {
        this.field = field;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }

    public void setFieldForeColor(String fieldForeColor) {
        this.fieldForeColor = fieldForeColor;
    }

    public void setFieldFontSize(int fieldFontSize) {
        this.fieldFontSize = fieldFontSize;
    }
}
