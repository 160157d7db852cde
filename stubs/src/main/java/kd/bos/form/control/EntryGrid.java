// Stand-in for the platform's entry grid: the grid of one entry of the form's data, with its
// client state (selection, focus, page) and row click listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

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
        return new ArrayList<>();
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
}
