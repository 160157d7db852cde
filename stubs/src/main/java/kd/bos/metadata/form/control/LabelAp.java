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
}
