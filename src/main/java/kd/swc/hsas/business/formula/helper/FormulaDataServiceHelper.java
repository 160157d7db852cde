/*
 * The item data that formula and result template pages keep by category (item name to the item's
 * attributes): listing a category and finding its items by number or name.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class FormulaDataServiceHelper {

    private FormulaDataServiceHelper() {
    }

    /** The items of a category, in its order; none when the category is absent. */
    public static List<Map<String, Object>> mapToList(Map<String, Map<String, Object>> items) {
        return items == null ? new ArrayList<>(0) : new ArrayList<>(items.values());
    }

    /** The items of a category whose number or name contains the text. */
    public static List<Map<String, Object>> findItemByName(String name, String category,
        Map<String, Map<String, Map<String, Object>>> dataMap) {
        List<Map<String, Object>> found = new ArrayList<>();
        Map<String, Map<String, Object>> items = dataMap.get(category);
        if (items == null) {
            return found;
        }
        for (Map.Entry<String, Map<String, Object>> entry : items.entrySet()) {
            Object number = entry.getValue() == null ? null : entry.getValue().get("number");
            if (entry.getKey().contains(name) || (number != null && number.toString().contains(name))) {
                found.add(entry.getValue());
            }
        }
        return found;
    }
}
