// Stand-in for the platform's text field editor: its caption can change at runtime.
package kd.bos.form.field;

import kd.bos.dataentity.entity.LocaleString;
import java.util.ArrayList;
import java.util.List;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class TextEdit extends FieldEdit {
    public void setCaption(LocaleString caption) {
        log("caption", caption == null ? null : caption.getLocaleValue());
    }

    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A user clicking the field's link. */
    public void hyperLinkClick(int rowIndex) {
        HyperLinkClickEvent evt = new HyperLinkClickEvent(this, key, rowIndex);
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }
}
