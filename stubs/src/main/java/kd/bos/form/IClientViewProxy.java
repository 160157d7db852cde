// Stand-in for the platform's client proxy of a view: client actions (logged) and the state of entry
// grids on the client (the focused row follows the model's current row).
package kd.bos.form;

import kd.bos.host.Host;

public class IClientViewProxy {
    private final IFormView view;

    public IClientViewProxy(IFormView view) {
        this.view = view;
    }

    public void addAction(String action, Object param) {
        Host.log(view.getFormId(), "clientAction " + action, param);
    }

    public EntryState getEntryState(String entryKey) {
        return new EntryState(view, entryKey);
    }

    /** Focus state of one entry grid. */
    public static class EntryState {
        private final IFormView view;
        private final String entryKey;

        EntryState(IFormView view, String entryKey) {
            this.view = view;
            this.entryKey = entryKey;
        }

        public int getFocusRow() {
            return view.getModel().getEntryCurrentRowIndex(entryKey);
        }

        public void setFocusRow(int row) {
            view.getModel().setEntryCurrentRowIndex(entryKey, row);
        }

        /** The rows ticked in the entry's grid. */
        public int[] getSelectedRows() {
            kd.bos.form.control.Control grid = view.getControl(entryKey);
            return grid instanceof kd.bos.form.control.EntryGrid ? ((kd.bos.form.control.EntryGrid) grid).getSelectRows() : new int[0];
        }
    }

    public void setFieldProperty(String key, String property, Object value) {
        Host.log(view.getFormId(), "clientProperty " + key + "." + property, value);
    }

    public void invokeControlMethod(String key, String method, Object... args) {
        Host.log(view.getFormId(), "clientMethod " + key + "." + method, args);
    }
}
