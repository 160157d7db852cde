// Stand-in for the platform's combo field: its item list can be replaced at run time.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ComboEdit extends FieldEdit {
    private List<ComboItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ComboItem> items) {
        this.comboItems = items == null ? new ArrayList<>() : new ArrayList<>(items);
        List<String> values = new ArrayList<>();
        for (ComboItem item : comboItems) {
            values.add(item.getValue());
        }
        log("comboItems", values);
    }

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** Removes the items with these values from the list. */
    public void deleteComboItems(List<String> values) {
        comboItems.removeIf(item -> values.contains(item.getValue()));
        log("deleteComboItems", values);
    }
}
