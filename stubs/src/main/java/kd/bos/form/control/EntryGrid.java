// Stand-in for the platform's entry grid: the grid of one entry of the form's data, with its
// client state (selection, focus, page) and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import java.util.Arrays;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final EntryState state = new EntryState();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private String entryKey;
    private int pageRow = 20;
    private boolean splitPage;

    public String getEntryKey() {
        return entryKey == null ? key : entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public EntryState getEntryState() {
        return state;
    }

    public int[] getSelectRows() {
        return state.getSelectedRows();
    }

    public void selectRows(int row) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int row, boolean clearOldSelect) {
        selectRows(new int[] {row}, row);
    }

    public void selectRows(int[] rows, int focusRow) {
        state.setSelectedRows(rows);
        state.setFocusRow(focusRow);
        log("selectRows", rows);
    }

    public void clearEntryState() {
        state.setSelectedRows(new int[0]);
        state.setFocusRow(-1);
    }

    public EntryData getEntryData() {
        return new EntryData(getModel().getEntryEntity(getEntryKey()).toArray(new DynamicObject[0]));
    }

    public List<Control> getItems() {
        return items;
    }

    public int getPageRow() {
        return pageRow;
    }

    public void setPageRow(int pageRow) {
        this.pageRow = pageRow;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void hideOperateItems(String columnKey, int row, List<String> operationKeys) {
        log("hideOperateItems " + columnKey + " row " + row, operationKeys);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Host: the user clicks (or double clicks) one row of the grid. */
    public void rowClick(int row, boolean doubleClick) {
        state.setSelectedRows(new int[] {row});
        getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            if (doubleClick) {
                l.entryRowDoubleClick(evt);
            } else {
                l.entryRowClick(evt);
            }
        }
    }

    /** Host: the user selects rows by index. */
    public void selectRows(int... rows) {
        state.setSelectedRows(rows.clone());
    }

    private final List<kd.bos.entity.datamodel.events.PackageDataListener> packageListeners = new ArrayList<>();

    public void addPackageDataListener(kd.bos.entity.datamodel.events.PackageDataListener listener) {
        packageListeners.add(listener);
    }

    /**
     * Host: packages every row of the grid for the client: each field of the entry and each
     * operation column of the form passes its cell through the package data listeners. A row
     * without a seq gets its 1-based position, as the platform numbers rows. Operation column items
     * left hidden are logged.
     */
    public void hostPackage() {
        if (packageListeners.isEmpty() || view == null) {
            return;
        }
        kd.bos.host.Metadata.FormMeta meta = kd.bos.host.Metadata.form(view.getFormId());
        java.util.Map<String, String> fields = meta == null ? null : meta.entries.get(getEntryKey());
        kd.bos.dataentity.entity.DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (row.getInt("seq") == 0) {
                row.set("seq", i + 1);
            }
            if (fields != null) {
                for (String field : fields.keySet()) {
                    fire(view.getControl(field), row, row.get(field));
                }
            }
            if (meta != null) {
                for (java.util.Map.Entry<String, String> c : meta.controls.entrySet()) {
                    if ("OperationColumn".equals(c.getValue())) {
                        OperationColumn column = view.getControl(c.getKey());
                        List<kd.bos.form.operatecol.OperationColItem> items = column.hostItems();
                        fire(column, row, items);
                        List<String> hidden = new ArrayList<>();
                        items.stream().filter(it -> !it.isVisible()).forEach(it -> hidden.add(it.getOperationKey()));
                        if (!hidden.isEmpty()) {
                            log("hiddenItems " + c.getKey() + " row " + i, hidden);
                        }
                    }
                }
            }
        }
    }

    private void fire(Object source, DynamicObject row, Object value) {
        if (source == null) {
            return;
        }
        kd.bos.entity.datamodel.events.PackageDataEvent evt = new kd.bos.entity.datamodel.events.PackageDataEvent(
            source, row, value);
        for (kd.bos.entity.datamodel.events.PackageDataListener l : new ArrayList<>(packageListeners)) {
            l.packageData(evt);
        }
    }

    private final List<kd.bos.form.control.events.EntryGridBindDataListener> bindListeners = new ArrayList<>();
    private final List<kd.bos.form.control.events.EntryGridSetRowDataListener> setRowListeners = new ArrayList<>();

    public void addDataBindListener(kd.bos.form.control.events.EntryGridBindDataListener listener) {
        bindListeners.add(listener);
    }

    public void addSetRowDataListener(kd.bos.form.control.events.EntryGridSetRowDataListener listener) {
        setRowListeners.add(listener);
    }

    /** Host: the grid binds its rows, as when it is drawn or refreshed. */
    public void hostBindData() {
        kd.bos.form.control.events.EntryGridBindDataEvent evt = new kd.bos.form.control.events.EntryGridBindDataEvent(this);
        for (kd.bos.form.control.events.EntryGridBindDataListener l : new ArrayList<>(bindListeners)) {
            l.entryGridBindData(evt);
        }
    }

    /**
     * Host: the user pastes cells into the grid, given as JSON, column key to [row, value] pairs. The
     * listeners see them first; the values they leave are set on the existing rows.
     */
    public void hostSetRowData(String json) {
        java.util.Map<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> values = new java.util.LinkedHashMap<>();
        com.alibaba.fastjson.JSONObject cols = com.alibaba.fastjson.JSON.parseObject(json);
        for (String col : cols.keySet()) {
            List<kd.bos.dataentity.Tuple<Integer, Object>> cells = new ArrayList<>();
            for (Object cell : cols.getJSONArray(col)) {
                com.alibaba.fastjson.JSONArray pair = (com.alibaba.fastjson.JSONArray) cell;
                cells.add(new kd.bos.dataentity.Tuple<>(pair.getInteger(0), pair.get(1)));
            }
            values.put(col, cells);
        }
        kd.bos.form.control.events.EntryGridSetRowDataEvent evt = new kd.bos.form.control.events.EntryGridSetRowDataEvent(this, values);
        for (kd.bos.form.control.events.EntryGridSetRowDataListener l : new ArrayList<>(setRowListeners)) {
            l.entryGridSetRowData(evt);
        }
        int count = getModel().getEntryRowCount(getEntryKey());
        for (java.util.Map.Entry<String, List<kd.bos.dataentity.Tuple<Integer, Object>>> col : values.entrySet()) {
            for (kd.bos.dataentity.Tuple<Integer, Object> cell : col.getValue()) {
                if (cell.item1 != null && cell.item1 < count) {
                    getModel().setValue(col.getKey(), cell.item2, cell.item1);
                }
            }
        }
    }

    private final List<Control> items = new ArrayList<>();

    private final List<kd.bos.form.events.HyperLinkClickListener> hyperListeners = new ArrayList<>();

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    /** A user clicking the link in a cell: the row gets the focus, then the listeners hear it. */
    public void hyperLinkClick(String fieldName, int rowIndex) {
        getModel().setEntryCurrentRowIndex(getEntryKey(), rowIndex);
        kd.bos.form.events.HyperLinkClickEvent evt = new kd.bos.form.events.HyperLinkClickEvent(this, fieldName, rowIndex);
        for (kd.bos.form.events.HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(evt);
        }
    }

    /** Called when the client asks for a page; a paging grid records where the page starts. */
    protected boolean onFetchPageData(int pageIndex, int pageRows) {
        return false;
    }

    /** The entry rows from startIndex up to endIndex of the form's data. */
    protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
        List<DynamicObject> rows = getModel().getEntryEntity(getEntryKey());
        return rows.subList(Math.min(startIndex, rows.size()), Math.min(endIndex, rows.size())).toArray(new DynamicObject[0]);
    }

    /** The number of rows of all pages. */
    protected int getRowCount() {
        return getModel().getEntryEntity(getEntryKey()).size();
    }

    /** Host: the client shows page pageIndex (1-based); the rows it gets and the total are logged. */
    public void fetchPage(int pageIndex) {
        state.setCurrentPageIndex(pageIndex);
        state.setPageRows(pageRow);
        onFetchPageData(pageIndex, pageRow);
        int start = (pageIndex - 1) * pageRow;
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : getEntryDataEntities(start, start + pageRow)) {
            ids.add(row.getPkValue());
        }
        java.util.Map<String, Object> detail = new java.util.LinkedHashMap<>();
        detail.put("rows", ids);
        detail.put("total", getRowCount());
        log("page " + pageIndex, detail);
    }
}
