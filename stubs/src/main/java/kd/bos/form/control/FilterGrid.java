// Stand-in for the platform's filter grid of a report: the filter columns offered for the fields
// of an entity (limited to chosen keys), and the listeners of their pick lists.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;
import kd.bos.host.Store;
import kd.bos.entity.filter.FilterCondition;

public class FilterGrid extends Control {
    private String entityNumber;
    private List<String> filterFieldKeys;
    private List<Map<String, Object>> filterColumns;
    private final List<BeforeFilterF7SelectListener> f7Listeners = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
        this.filterColumns = null;
    }

    public void setFilterFieldKeys(List<String> keys) {
        this.filterFieldKeys = keys;
        this.filterColumns = null;
    }

    /** One map per offered field ("fieldName", "fieldCaption"); edits to the maps are kept. */
    public List<Map<String, Object>> getFilterColumns() {
        if (filterColumns == null) {
            filterColumns = new ArrayList<>();
            if (entityNumber != null) {
                List<String> keys = new ArrayList<>();
                if (filterFieldKeys != null && !filterFieldKeys.isEmpty()) {
                    keys.addAll(filterFieldKeys);
                } else {
                    for (IDataEntityProperty p : Store.type(entityNumber).getProperties()) {
                        keys.add(p.getName());
                    }
                }
                for (String key : keys) {
                    IDataEntityProperty p = Store.type(entityNumber).findProperty(key);
                    Map<String, Object> column = new LinkedHashMap<>();
                    column.put("fieldName", key);
                    column.put("fieldCaption", p == null ? key : p.getDisplayName().getLocaleValue());
                    filterColumns.add(column);
                }
            }
        }
        return filterColumns;
    }

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        if (!f7Listeners.contains(listener)) {
            f7Listeners.add(listener);
        }
    }

    /** Host: the user opens the pick list of a filter field; the filters added are logged. */
    public BeforeFilterF7SelectEvent beforeF7Select(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        log("filterF7 " + fieldName, evt.getCustomQFilters().toString() + evt.getCustomParams());
        return evt;
    }

    private final FilterGridState state = new FilterGridState();

    /** The condition a filter grid holds. */
    public static class FilterGridState {
        private FilterCondition filterCondition = new FilterCondition();

        public FilterCondition getFilterCondition() {
            return filterCondition;
        }

        public void setState(FilterCondition condition) {
            this.filterCondition = condition;
        }
    }

    public FilterGridState getFilterGridState() {
        return state;
    }

    public void setFilterColumns(List<Map<String, Object>> filterColumns) {
        this.filterColumns = filterColumns;
        List<Object> names = new ArrayList<>();
        filterColumns.forEach(c -> names.add(c.get("fieldName")));
        log("filtergrid.columns", names.toString());
    }

    public void SetValue(FilterCondition condition) {
        log("filtergrid.value", condition.getFilterRow().size() + " rows");
    }

    /** Host: the user opens the picker of a filter field; the filters the listeners add. */
    public BeforeFilterF7SelectEvent openF7(String fieldName) {
        BeforeFilterF7SelectEvent evt = new BeforeFilterF7SelectEvent(this, fieldName);
        for (BeforeFilterF7SelectListener l : new ArrayList<>(f7Listeners)) {
            l.beforeF7Select(evt);
        }
        return evt;
    }
}
