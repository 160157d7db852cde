// Stand-in for the platform's cached values of a filter panel: the conditions of its scheme,
// fast and custom filters, each a map of "FieldName", "Compare" and "Value" lists.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FilterValue {
    private final Map<String, List<Map<String, List<Object>>>> values = new LinkedHashMap<>();

    /** Host: adds one condition to a filter group ("schemefilter", "fastfilter", "customfilter"). */
    public void addCondition(String group, Map<String, List<Object>> condition) {
        values.computeIfAbsent(group, k -> new ArrayList<>()).add(condition);
    }

    /** The conditions by filter group; a group without conditions is absent. */
    public Map<String, List<Map<String, List<Object>>>> createMapFilterValues() {
        return new LinkedHashMap<>(values);
    }
}
