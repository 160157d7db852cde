// Stand-in for the platform's panel of picked items of a pick dialog: its items, and the listeners
// of removing one item (the event's parameter is its value) or all of them (no parameter).
package kd.bos.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;

public class F7SelectedList extends Control {
    private final List<ValueTextItem> items = new ArrayList<>();
    private final List<Consumer<F7SelectedListRemoveEvent>> removeListeners = new ArrayList<>();
    private final List<Consumer<F7SelectedListRemoveEvent>> removeAllListeners = new ArrayList<>();

    /** The removal of one item (its value as parameter) or of all items (no parameter). */
    public static class F7SelectedListRemoveEvent extends EventObject {
        private static final long serialVersionUID = 1L;
        private final Object param;

        public F7SelectedListRemoveEvent(Object source, Object param) {
            super(source);
            this.param = param;
        }

        public Object getParam() {
            return param;
        }
    }

    public void addF7SelectedListRemoveListener(Consumer<F7SelectedListRemoveEvent> listener) {
        removeListeners.add(listener);
    }

    public void addF7SelectedListRemoveAllListener(Consumer<F7SelectedListRemoveEvent> listener) {
        removeAllListeners.add(listener);
    }

    public void addItems(List<ValueTextItem> list) {
        items.addAll(list);
        log("selected.add", list.toString());
    }

    /** Clears the panel; the host reports it back to the page as a removal of all items (no parameter). */
    public void removeAllItems() {
        items.clear();
        log("selected.clear");
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, null);
        for (Consumer<F7SelectedListRemoveEvent> l : new ArrayList<>(removeAllListeners)) {
            l.accept(evt);
        }
    }

    public List<ValueTextItem> getItems() {
        return items;
    }

    /** Host: the user removes the item of this value, or all items when value is null. */
    public void remove(String value) {
        if (value == null) {
            items.clear();
        } else {
            items.removeIf(i -> value.equals(i.getValue()));
        }
        F7SelectedListRemoveEvent evt = new F7SelectedListRemoveEvent(this, value);
        for (Consumer<F7SelectedListRemoveEvent> l : new ArrayList<>(value == null ? removeAllListeners : removeListeners)) {
            l.accept(evt);
        }
    }
}
