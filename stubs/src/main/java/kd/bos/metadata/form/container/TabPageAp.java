// Stand-in for the platform's tab page metadata: a page of a tab control built at run time.
package kd.bos.metadata.form.container;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp implements Serializable {
    private static final long serialVersionUID = 1L;
    private String key;
    private LocaleString name;
    private String backColor;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    @Override
    public String toString() {
        return key + ":" + (name == null ? "" : name.getLocaleValue());
    }
}
