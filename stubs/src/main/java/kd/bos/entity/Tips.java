// Stand-in for the platform's control tip metadata.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class Tips {
    private String type;
    private LocaleString content;
    private boolean showIcon;

    public void setType(String type) {
        this.type = type;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public String getType() {
        return type;
    }

    public LocaleString getContent() {
        return content;
    }

    public boolean isShowIcon() {
        return showIcon;
    }
}
