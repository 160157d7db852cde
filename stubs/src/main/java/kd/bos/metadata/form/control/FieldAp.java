// Stand-in for the platform's field control metadata: a field with its width, colours, font size
// and style; createControl gives the control with its field editor under "item".
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.entity.commonfield.RadioField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.Style;

public class FieldAp extends ControlAp {
    private RadioField field;
    private LocaleString width;
    private String fieldForeColor;
    private int fieldFontSize;
    private Style style;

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

    public void setStyle(Style style) {
        this.style = style;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (width != null) {
            map.put("w", width.getLocaleValue());
        }
        if (fieldForeColor != null) {
            map.put("fc", fieldForeColor);
        }
        if (fieldFontSize > 0) {
            map.put("fs", fieldFontSize);
        }
        if (style != null && style.getMargin() != null) {
            map.put("m", style.getMargin().toMap());
        }
        if (field != null) {
            map.put("item", field.createEditor());
        }
        return map;
    }
}
