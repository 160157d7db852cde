// Stand-in for the platform's button of an assistant card: its key (the event it raises), text,
// icon and kind.
package kd.bos.gptas.api.embedctrl.dto.card;

public class ButtonItem {
    public enum Type {
        PRIMARY, SECOND
    }

    private final String key;
    private final String text;
    private final String icon;
    private final Type type;

    public ButtonItem(String key, String text, String icon, Type type) {
        this.key = key;
        this.text = text;
        this.icon = icon;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public String getText() {
        return text;
    }

    public Type getType() {
        return type;
    }
}
