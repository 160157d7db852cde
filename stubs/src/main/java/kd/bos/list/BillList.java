// Stand-in for the platform's bill list control: the rows and selection of its list view.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {
    private IListView list() {
        return (IListView) view;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return list().getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return list().getCurrentSelectedRowInfo();
    }

    public Object getFocusRowPkId() {
        return list().getFocusRowPkId();
    }

    public void clearSelection() {
        list().clearSelection();
    }

    public void refresh() {
        view.refresh();
    }

    public String getBillFormId() {
        return billFormId != null ? billFormId : list().getBillFormId();
    }

    private String entityId;
    private String billFormId;
    private String orderBy;

    public String getEntityId() {
        return entityId != null ? entityId : getBillFormId();
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The type of the rows the list shows. */
    public kd.bos.entity.EntityType getEntityType() {
        return kd.bos.host.Store.type(getEntityId());
    }

    /** The filters the list's rows were loaded with. */
    public ListFilterParameter generalFilterParameter() {
        java.util.List<kd.bos.orm.query.QFilter> filters = view instanceof kd.bos.mvc.list.ListView
            ? new java.util.ArrayList<>(((kd.bos.mvc.list.ListView) view).getFilters()) : new java.util.ArrayList<>();
        return new ListFilterParameter(filters, orderBy);
    }

    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }
    /** Number of rows the list shows with its current filters. */
    public int queryBillDataCount() {
        return ((kd.bos.mvc.list.ListView) view).getRows().size();
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        java.util.List<String> cells = new java.util.ArrayList<>();
        for (kd.bos.entity.report.CellStyle s : styles) {
            cells.add(s.getFieldKey() + "#" + s.getRow() + ":" + s.getForeColor());
        }
        log("cellStyle", cells);
    }

    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();
    private final ListFilterParameter filterParameter = new ListFilterParameter();

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    /** The filters the list control queries with, before its listeners add theirs. */
    public ListFilterParameter getFilterParameter() {
        return filterParameter;
    }

    /**
     * Host: a list embedded in a form loads the stored rows of its bill form that pass its filter
     * parameter and the filters its setFilter listeners add, and logs their ids.
     */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> hostBind() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(filterParameter.getQFilters());
        kd.bos.form.events.SetFilterEvent evt = new kd.bos.form.events.SetFilterEvent(this, filters);
        for (kd.bos.form.events.SetFilterListener l : setFilterListeners) {
            l.setFilter(evt);
        }
        filters.addAll(evt.getCustomQFilters());
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.host.Store.load(billFormId,
            filters.toArray(new kd.bos.orm.query.QFilter[0]));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        log("rows", ids);
        return rows;
    }

    /** Host: the entity set on this list, or null when it shows its view's. */
    public String hostOwnEntityId() {
        return entityId;
    }
}
