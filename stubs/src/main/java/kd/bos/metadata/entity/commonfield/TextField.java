// Stand-in for the platform's design metadata of a text field.
package kd.bos.metadata.entity.commonfield;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;

public class TextField extends Field {
    private int maxLength;
    private LocaleString lockedEmptyTip;

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
    }

    public void setLockedEmptyTip(LocaleString lockedEmptyTip) {
        this.lockedEmptyTip = lockedEmptyTip;
    }

    @Override
    public Map<String, Object> createColumn() {
        Map<String, Object> map = super.createColumn();
        map.put("maxLength", maxLength);
        return map;
    }

    @Override
    public FieldEdit createEdit() {
        return new TextEdit();
    }
}
