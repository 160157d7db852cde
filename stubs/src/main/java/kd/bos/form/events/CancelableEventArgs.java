// Host stand-in: the cancel flag and message shared by the cancelable events.
package kd.bos.form.events;

import java.util.EventObject;

public class CancelableEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    public boolean cancel;
    private String cancelMessage;

    public CancelableEventArgs(Object source) {
        super(source);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
