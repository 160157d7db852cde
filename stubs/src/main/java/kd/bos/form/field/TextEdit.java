// Stand-in for the platform's text field editor: its caption can change at runtime.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;

public class TextEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        log("caption", caption == null ? null : caption.getLocaleValue());
    }
}
