// Stand-in for the scheduler's task menu item click event.
package kd.bos.schedule.form.event;

import java.util.EventObject;

public class ItemClickEventArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final String itemKey;

    public ItemClickEventArgs(Object source, String itemKey) {
        super(source);
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
