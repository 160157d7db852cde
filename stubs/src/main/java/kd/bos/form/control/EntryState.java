// Stand-in for the platform's entry grid state on the client: selected rows, focus row and page.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
    private int focusRow = -1;

    @Override
    public void setSelectedRows(int[] selectedRows) {
        super.setSelectedRows(selectedRows);
        if (selectedRows.length > 0) {
            focusRow = selectedRows[selectedRows.length - 1];
        }
    }

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getFocusRows() {
        return focusRow < 0 ? new int[0] : new int[] {focusRow};
    }
}
