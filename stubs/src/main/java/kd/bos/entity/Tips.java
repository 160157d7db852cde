// Stand-in for the platform's tip of a control or column header: a type, a title and a text.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Plain holder of a tip's type, title, content and three display settings, with no checks on any
 * value.
 */
public class Tips {
    private String type;
    private LocaleString title;
    private LocaleString content;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public LocaleString getTitle() {
        return title;
    }

    public void setTitle(LocaleString title) {
        this.title = title;
    }

    public LocaleString getContent() {
        return content;
    }

    public void setContent(LocaleString content) {
        this.content = content;
    }

    private String triggerType;
    private boolean isConfirm;
    private boolean showIcon;

    public void setTriggerType(String triggerType) {
        this.triggerType = triggerType;
    }

    public void setIsConfirm(boolean isConfirm) {
        this.isConfirm = isConfirm;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public boolean isShowIcon() {
        return showIcon;
    }
}
