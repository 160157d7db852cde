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
        if (!(view instanceof IListView)) {
            embeddedSelection.clear();
            log("list.clearSelection");
            return;
        }
        list().clearSelection();
    }

    public void refresh() {
        if (!(view instanceof IListView)) {
            embeddedRefresh();
            return;
        }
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

    // A bill list placed on a form (not a list page): the form's metadata names its entity under
    // "billLists" (control key to entity); it keeps its own rows, ticks and listeners.
    private final java.util.List<kd.bos.form.events.SetFilterListener> setFilterListeners = new java.util.ArrayList<>();
    private final java.util.List<kd.bos.list.events.ListRowClickListener> rowClickListeners = new java.util.ArrayList<>();
    private final java.util.LinkedHashSet<Object> embeddedSelection = new java.util.LinkedHashSet<>();
    private java.util.List<kd.bos.dataentity.entity.DynamicObject> embeddedRows = new java.util.ArrayList<>();
    private boolean multi = true;

    public void addSetFilterListener(kd.bos.form.events.SetFilterListener listener) {
        setFilterListeners.add(listener);
    }

    public void addListRowClickListener(kd.bos.list.events.ListRowClickListener listener) {
        rowClickListeners.add(listener);
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public boolean isMulti() {
        return multi;
    }

    /** Unticks the row with this primary key (as a string) when the list shows it. */
    public void restoreSelection(String pkValue) {
        embeddedSelection.removeIf(pk -> String.valueOf(pk).equals(pkValue));
        log("list.untick", pkValue);
    }

    public void putSelectedRows(ListSelectedRowCollection rows) {
        for (ListSelectedRow row : rows) {
            embeddedSelection.add(row.getPrimaryKeyValue());
        }
        log("list.tick", new java.util.TreeSet<>(java.util.Arrays.asList(rows.getPrimaryKeyValues())).toString());
    }

    /** Host: the rows the list on a form shows. */
    public java.util.List<kd.bos.dataentity.entity.DynamicObject> getEmbeddedRows() {
        return embeddedRows;
    }

    /** Host: the primary keys ticked in the list on a form. */
    public java.util.Set<Object> getEmbeddedSelection() {
        return embeddedSelection;
    }

    private void embeddedRefresh() {
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        kd.bos.form.events.SetFilterEvent evt = new kd.bos.form.events.SetFilterEvent(this, filters);
        for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(view.getFormId());
        String entity = meta == null || meta.raw.getJSONObject("billLists") == null ? getEntityId()
            : meta.raw.getJSONObject("billLists").getString(key);
        embeddedRows = kd.bos.host.Store.load(entity, evt.getQFilters().toArray(new kd.bos.orm.query.QFilter[0]));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        embeddedRows.forEach(r -> ids.add(r.getPkValue()));
        log("list.rows", ids.toString());
    }

    /** Host: the user ticks exactly these rows of the list on a form; the row click listeners hear it. */
    public void tickRows(java.util.List<Object> pks) {
        embeddedSelection.clear();
        embeddedSelection.addAll(multi ? pks : pks.subList(0, Math.min(1, pks.size())));
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        embeddedSelection.forEach(pk -> rows.add(new ListSelectedRow(pk)));
        kd.bos.list.events.ListRowClickEvent evt = new kd.bos.list.events.ListRowClickEvent(this, rows);
        for (kd.bos.list.events.ListRowClickListener l : new java.util.ArrayList<>(rowClickListeners)) {
            l.listRowClick(evt);
        }
    }

    /** Host: the entity set on this list, or null when it shows its view's. */
    public String hostOwnEntityId() {
        return entityId;
    }

    private final ListFilterParameter filterParameter = new ListFilterParameter();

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
}
