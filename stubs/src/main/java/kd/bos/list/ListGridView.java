// Stand-in for the platform's grid view of a bill list.
package kd.bos.list;

import kd.bos.form.control.Control;

public class ListGridView extends Control {
    private Control parent;

    public Control getParent() {
        return parent;
    }

    public void setParent(Control parent) {
        this.parent = parent;
    }
}
