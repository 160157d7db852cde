// Stand-in for the platform's text field: a field shown as a hyperlink tells its listeners when
// the user clicks it.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class TextEdit extends FieldEdit {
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
