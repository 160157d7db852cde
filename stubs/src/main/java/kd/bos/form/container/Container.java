// Stand-in for the platform's container control: a control that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    protected final List<Control> items = new ArrayList<>();

    /** The controls inside, in layout order; the list is live. */
    public List<Control> getItems() {
        return items;
    }
}
