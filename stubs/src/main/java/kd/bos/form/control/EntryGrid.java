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
}
