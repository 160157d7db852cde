// Stand-in for the platform's base grid control and its client state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    /** The grid's state on the client: selection and paging. */
    public static class GridState {
        private int currentPageIndex = 1;
        private int pageRows = 20;
        private Boolean scrollLoad = Boolean.FALSE;
        private int scrollStart;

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

        public Boolean isScrollLoad() {
            return scrollLoad;
        }

        public void setScrollLoad(Boolean scrollLoad) {
            this.scrollLoad = scrollLoad;
        }

        public int getScrollStart() {
            return scrollStart;
        }

        public void setScrollStart(int scrollStart) {
            this.scrollStart = scrollStart;
        }

        private int[] selectedRows = new int[0];

        /** The selected rows, counted over all pages. */
        public int[] getSelectedRows() {
            return selectedRows;
        }

        public void setSelectedRows(int[] selectedRows) {
            this.selectedRows = selectedRows;
        }
    }
}
