// Stand-in for the platform's entry grid state on the client: selected rows, focus row and page.
package kd.bos.form.control;

public class EntryState extends AbstractGrid.GridState {
    private int[] selectedRows = new int[0];
    private int focusRow = -1;
    private int currentPageIndex = 1;
    private int pageRows = 20;

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows;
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

    public int getCurrentPageIndex() {
        return currentPageIndex;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }

    public int getPageRows() {
        return pageRows;
    }

    public void setPageRows(int pageRows) {
        this.pageRows = pageRows;
    }
}
