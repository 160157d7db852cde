// Stand-in for the platform's tab page metadata: its caption and look.
package kd.bos.metadata.form.container;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ContainerAp;

public class TabPageAp extends ContainerAp {
    private LocaleString name;
    private String backColor;
    private int fontSize;

    public void setName(LocaleString name) {
        this.name = name;
    }

    public LocaleString getName() {
        return name;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        control.put("name", name == null ? null : name.getLocaleValue());
        control.put("backColor", backColor);
        control.put("fontSize", fontSize);
        return control;
    }

    @Override
    public String toString() {
        return getKey() + ":" + (name == null ? "" : name.getLocaleValue());
    }
}
