// Stand-in for the platform's tip shown at one field: level, type, field key and text.
package kd.bos.form;

import java.io.Serializable;

/**
 * An immutable field tip except its success flag; toString gives key and level, adding the tip
 * only when non-empty.
 */
public class FieldTip implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum FieldTipsLevel {
        Info, Warning, Error
    }

    public enum FieldTipsTypes {
        notNull, others
    }

    private final FieldTipsLevel level;
    private final FieldTipsTypes type;
    private final String fieldKey;
    private final String tip;
    private boolean success;

    public FieldTip(FieldTipsLevel level, FieldTipsTypes type, String fieldKey, String tip) {
        this.level = level;
        this.type = type;
        this.fieldKey = fieldKey;
        this.tip = tip;
    }

    public FieldTipsLevel getLevel() {
        return level;
    }

    public FieldTipsTypes getType() {
        return type;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public String getTip() {
        return tip;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    @Override
    public String toString() {
        return fieldKey + " " + level + (tip == null || tip.isEmpty() ? "" : " " + tip);
    }
}
