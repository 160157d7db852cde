// Stand-in for the platform's label metadata.
package kd.bos.metadata.form.control;

import java.util.Map;

import kd.bos.metadata.form.ControlAp;

public class LabelAp extends ControlAp {
    private int fontSize;

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> map = super.createControl();
        if (fontSize > 0) {
            map.put("fs", fontSize);
        }
        if (getName() != null) {
            map.put("text", getName().getLocaleValue());
        }
        return map;
    }

    private boolean clickable;
    private kd.bos.metadata.form.Style style;

    /** A clickable label hears clicks as a button does. */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setStyle(kd.bos.metadata.form.Style style) {
        this.style = style;
    }
}
