// Stand-in for the platform's filter panel init event: the common filter columns of a list.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.filter.FilterColumn;
import java.util.ArrayList;

public class FilterContainerInitArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<FilterColumn> commonFilterColumns;

    public FilterContainerInitArgs(Object source, List<FilterColumn> commonFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
    }

    public List<FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    private final List<FilterColumn> fastFilterColumns = new java.util.ArrayList<>();

    /** The fast filter (search) columns of the list. */
    public List<FilterColumn> getFastFilterColumns() {
        return fastFilterColumns;
    }

    /** The common filter column of a field, or null. */
    public FilterColumn getFilterColumn(String fieldName) {
        for (FilterColumn column : commonFilterColumns) {
            if (column.getFieldName().equals(fieldName)) {
                return column;
            }
        }
        return null;
    }

    public FilterContainerInitArgs getFilterContainerInitEvent() {
        return this;
    }
}
