// Stand-in for the platform's filter panel init event.
package kd.bos.form.control.events;

import java.util.EventObject;

public class FilterContainerInitEvent extends EventObject {
    private static final long serialVersionUID = 1L;

    public FilterContainerInitEvent(Object source) {
        super(source);
    }

    private java.util.List<kd.bos.filter.FilterColumn> commonFilterColumns = new java.util.ArrayList<>();
    private java.util.List<kd.bos.filter.FilterColumn> schemeFilterColumns = new java.util.ArrayList<>();

    /** Host: the panel's common and filter scheme columns, which the listeners may trim. */
    public FilterContainerInitEvent(Object source, java.util.List<kd.bos.filter.FilterColumn> commonFilterColumns,
        java.util.List<kd.bos.filter.FilterColumn> schemeFilterColumns) {
        super(source);
        this.commonFilterColumns = commonFilterColumns;
        this.schemeFilterColumns = schemeFilterColumns;
    }

    public java.util.List<kd.bos.filter.FilterColumn> getCommonFilterColumns() {
        return commonFilterColumns;
    }

    public java.util.List<kd.bos.filter.FilterColumn> getSchemeFilterColumns() {
        return schemeFilterColumns;
    }
}
