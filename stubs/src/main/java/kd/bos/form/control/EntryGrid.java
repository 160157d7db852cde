// Stand-in for the platform's entry grid: the rows the user has ticked and the per-row operation
// items it hides.
package kd.bos.form.control;

import java.util.List;

public class EntryGrid extends Control {
    private int[] selectRows = new int[0];

    public int[] getSelectRows() {
        return selectRows;
    }

    /** A user ticking rows. */
    public void selectRows(int... rows) {
        this.selectRows = rows == null ? new int[0] : rows;
        if (rows != null && rows.length > 0 && getModel() != null) {
            getModel().setEntryCurrentRowIndex(key, rows[rows.length - 1]);
        }
    }

    public void hideOperateItems(String operationColumnKey, int rowIndex, List<String> itemKeys) {
        log("hideOperateItems " + operationColumnKey + " row " + rowIndex, itemKeys);
    }
}
