// Stand-in for the platform's base grid control and its client state.
package kd.bos.form.control;

public abstract class AbstractGrid extends Control {
    /** The grid's state on the client: selection and paging. */
    public abstract static class GridState {
        public abstract int[] getSelectedRows();

        public abstract int getPageRows();

        public abstract int getCurrentPageIndex();
    }
}
