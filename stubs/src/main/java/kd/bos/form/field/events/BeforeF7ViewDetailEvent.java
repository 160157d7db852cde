// Stand-in for the platform's event before a base data field opens the detail of its value; a
// listener may cancel it to show its own page.
package kd.bos.form.field.events;

import kd.bos.form.events.CancelableEventArgs;

public class BeforeF7ViewDetailEvent extends CancelableEventArgs {
    private static final long serialVersionUID = 1L;
    private final String fieldKey;
    private final Object pkId;

    public BeforeF7ViewDetailEvent(Object source, String fieldKey, Object pkId) {
        super(source);
        this.fieldKey = fieldKey;
        this.pkId = pkId;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public Object getPkId() {
        return pkId;
    }
}
