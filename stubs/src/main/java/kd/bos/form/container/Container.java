// Stand-in for the platform's layout container: a control that holds other controls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class Container extends Control {
    private final List<Control> items = new ArrayList<>();
    private boolean collapse;

    public List<Control> getItems() {
        return items;
    }

    public void setCollapse(boolean collapse) {
        this.collapse = collapse;
        log("collapse", collapse);
    }

    public boolean isCollapse() {
        return collapse;
    }

    public void deleteControls(String... keys) {
        for (String k : keys) {
            items.removeIf(c -> k.equals(c.getKey()));
        }
        log("deleteControls", String.join(",", keys));
    }

    /** Adds controls built from metadata (each a map with its "id") to this container. */
    public void addControls(java.util.List<java.util.Map<String, Object>> items) {
        java.util.List<Object> keys = new java.util.ArrayList<>();
        items.forEach(i -> keys.add(i.get("id")));
        log("addControls", keys.toString());
    }
}
