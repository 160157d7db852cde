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
        if (isOwnList()) {
            return ownSelection();
        }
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
        if (isOwnList()) {
            hostLoad();
            return ownRows.size();
        }
        return ((kd.bos.mvc.list.ListView) view).getRows().size();
    }

    public void setCellStyle(java.util.List<kd.bos.entity.report.CellStyle> styles) {
        java.util.List<String> cells = new java.util.ArrayList<>();
        for (kd.bos.entity.report.CellStyle s : styles) {
            cells.add(s.getFieldKey() + "#" + s.getRow() + ":" + s.getForeColor());
        }
        log("cellStyle", cells);
    }

    // Host: a bill list control of its own on a form ("gridViews" of the form's metadata name its
    // entity and columns): it loads its rows through its setFilter listeners, and its selection is
    // the page's selection among its rows.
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
        kd.bos.form.events.SetFilterEvent evt = fireSetFilter(new java.util.ArrayList<>());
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
        fireRowClick(rows);
    }

    /** The setFilter listeners hear an event that starts with these filters. */
    private kd.bos.form.events.SetFilterEvent fireSetFilter(java.util.List<kd.bos.orm.query.QFilter> filters) {
        kd.bos.form.events.SetFilterEvent evt = new kd.bos.form.events.SetFilterEvent(this, filters);
        for (kd.bos.form.events.SetFilterListener l : new java.util.ArrayList<>(setFilterListeners)) {
            l.setFilter(evt);
        }
        return evt;
    }

    /** The row click listeners hear a click on these rows. */
    private void fireRowClick(ListSelectedRowCollection rows) {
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
        kd.bos.form.events.SetFilterEvent evt = fireSetFilter(filters);
        filters.addAll(evt.getCustomQFilters());
        java.util.List<kd.bos.dataentity.entity.DynamicObject> rows = kd.bos.host.Store.load(billFormId,
            filters.toArray(new kd.bos.orm.query.QFilter[0]));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        rows.forEach(r -> ids.add(r.getPkValue()));
        log("rows", ids);
        return rows;
    }

    private final java.util.List<java.util.function.Consumer<java.util.EventObject>> selectAllListeners = new java.util.ArrayList<>();

    private final java.util.List<java.util.function.Consumer<java.util.EventObject>> clearSelectionListeners = new java.util.ArrayList<>();

    private final java.util.List<kd.bos.entity.datamodel.events.PackageDataListener> packageDataListeners = new java.util.ArrayList<>();

    private final kd.bos.form.control.AbstractGrid.GridState entryState = new kd.bos.form.control.AbstractGrid.GridState();

    private java.util.List<kd.bos.dataentity.entity.DynamicObject> ownRows;

    private boolean indexMode;

    private String queryType;

    public void addListRowSelectAllListeners(java.util.function.Consumer<java.util.EventObject> listener) {
        selectAllListeners.add(listener);
    }

    public void addClearSelectionListener(java.util.function.Consumer<java.util.EventObject> listener) {
        clearSelectionListeners.add(listener);
    }

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void setIndexMode(boolean indexMode) {
        this.indexMode = indexMode;
    }

    public void setQueryType(String queryType) {
        this.queryType = queryType;
    }

    public kd.bos.form.control.AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    /** Host: the grid view of the form's metadata that shows this list, or null for the page's own list. */
    private com.alibaba.fastjson.JSONObject gridView() {
        com.alibaba.fastjson.JSONObject grids = gridViews(view);
        if (grids != null) {
            for (String g : grids.keySet()) {
                if (key != null && key.equals(grids.getJSONObject(g).getString("list"))) {
                    return grids.getJSONObject(g);
                }
            }
        }
        return null;
    }

    /** Host: whether this list loads rows of its own. */
    public boolean isOwnList() {
        return gridView() != null;
    }

    /** Host: loads this list's rows through its setFilter listeners, packages their cells and logs them. */
    public void hostLoad() {
        com.alibaba.fastjson.JSONObject grid = gridView();
        String entity = grid.getString("entity");
        kd.bos.form.events.SetFilterEvent evt = fireSetFilter(new java.util.ArrayList<>());
        java.util.List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>(evt.getQFilters());
        filters.addAll(evt.getCustomQFilters());
        ownRows = kd.bos.host.Store.load(entity, filters.toArray(new kd.bos.orm.query.QFilter[0]));
        java.util.List<Object> ids = new java.util.ArrayList<>();
        com.alibaba.fastjson.JSONArray texts = grid.getJSONArray("textColumns");
        for (kd.bos.dataentity.entity.DynamicObject row : ownRows) {
            ids.add(row.getPkValue());
            for (Object column : texts == null ? new com.alibaba.fastjson.JSONArray() : texts) {
                kd.bos.entity.datamodel.events.PackageDataEvent cell = new kd.bos.entity.datamodel.events.PackageDataEvent(
                    new kd.bos.entity.list.column.DynamicTextColumnDesc(column.toString()), row, null);
                for (kd.bos.entity.datamodel.events.PackageDataListener l : new java.util.ArrayList<>(packageDataListeners)) {
                    l.packageData(cell);
                }
                if (cell.getFormatValue() != null) {
                    log("cell " + column + " " + row.getPkValue(), String.valueOf(cell.getFormatValue()));
                }
            }
        }
        log("rows", ids);
    }

    private java.util.List<kd.bos.dataentity.entity.DynamicObject> ownRows() {
        if (ownRows == null) {
            hostLoad();
        }
        return ownRows;
    }

    /** Host: the page's selection changed; a list of its own tells its row click listeners. */
    public void hostSelectionChanged() {
        if (isOwnList() && !rowClickListeners.isEmpty() && !ownSelection().isEmpty()) {
            fireRowClick(getSelectedRows());
        }
    }

    /** The page's selected rows that this list of its own shows. */
    private ListSelectedRowCollection ownSelection() {
        java.util.Set<String> shown = new java.util.HashSet<>();
        for (kd.bos.dataentity.entity.DynamicObject row : ownRows()) {
            shown.add(String.valueOf(row.getPkValue()));
        }
        ListSelectedRowCollection out = new ListSelectedRowCollection();
        for (ListSelectedRow row : list().getSelectedRows()) {
            if (shown.contains(String.valueOf(row.getPrimaryKeyValue()))) {
                out.add(row);
            }
        }
        return out;
    }

    /** Host: whether this list of its own has loaded its rows. */
    public boolean isLoaded() {
        return ownRows != null;
    }

    /** Host: the "gridViews" of a page's metadata: of its form, else of the bill form a list page shows. */
    public static com.alibaba.fastjson.JSONObject gridViews(kd.bos.form.IFormView view) {
        kd.bos.host.Metadata.FormMeta meta = view == null ? null : kd.bos.host.Metadata.form(view.getFormId());
        if ((meta == null || meta.raw.getJSONObject("gridViews") == null) && view instanceof IListView) {
            meta = kd.bos.host.Metadata.form(((IListView) view).getBillFormId());
        }
        return meta == null ? null : meta.raw.getJSONObject("gridViews");
    }
}
