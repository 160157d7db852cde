// Stand-in for the platform's event fired before a form's controls load; its source is the show parameter.
package kd.bos.form.events;

import java.util.EventObject;

public class LoadCustomControlMetasArgs extends EventObject {
    private static final long serialVersionUID = 1L;

    public LoadCustomControlMetasArgs(Object source) {
        super(source);
    }
}
