// Stand-in for the platform's combo (drop-down) field property: a text value chosen from items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
    protected final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp() {
        propertyType = String.class;
    }

    public ComboProp(String name) {
        this();
        this.name = name;
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }

    @Override
    public Object getDefaultValue() {
        return "";
    }

    /** Replaces the items offered. */
    public void setComboItems(List<ValueMapItem> items) {
        List<ValueMapItem> copy = new ArrayList<>(items);
        comboItems.clear();
        comboItems.addAll(copy);
    }

    /** The caption of a combo value, or null when the value is not an item. */
    public String getItemByName(String value) {
        for (ValueMapItem item : getComboItems()) {
            if (item.getValue() != null && item.getValue().equals(value)) {
                return item.getName() == null ? null : item.getName().getLocaleValue();
            }
        }
        return null;
    }
}
