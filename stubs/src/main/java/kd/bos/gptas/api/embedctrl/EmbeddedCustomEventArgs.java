// Stand-in for the platform's event of the embedded assistant's control, handed to its executor.
package kd.bos.gptas.api.embedctrl;

import kd.bos.form.IFormView;

public class EmbeddedCustomEventArgs {
    private final IFormView view;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public EmbeddedCustomEventArgs(IFormView view, String key, String eventName, String eventArgs) {
        this.view = view;
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public IFormView getView() {
        return view;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
