// Stand-in for the platform's event after the main org of a page changed.
package kd.bos.form.field.events;

import java.util.EventObject;

public class AfterChangeMainOrgEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final transient Object oldValue;
    private final transient Object newValue;

    public AfterChangeMainOrgEventArgs(Object source, Object oldValue, Object newValue) {
        super(source);
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}
