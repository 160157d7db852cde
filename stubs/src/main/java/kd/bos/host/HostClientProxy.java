// Host stand-in: the client view proxy of a view; each action sent to the browser is logged, and
// an entry grid's client state is the state of its grid control, focused on the model's current row
// until the user moves it.
package kd.bos.host;

import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.EntryState;
import kd.bos.mvc.form.FormView;

public class HostClientProxy extends kd.bos.mvc.form.ClientViewProxy implements IClientViewProxy {
    private final FormView view;

    public HostClientProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        view.log("action " + action, param);
    }

    @Override
    public EntryState getEntryState(String entryKey) {
        Control c = view.getControl(entryKey);
        EntryState state = c instanceof EntryGrid ? ((EntryGrid) c).getEntryState() : new EntryState();
        if (state.getFocusRow() < 0) {
            state.setFocusRow(view.getModel().getEntryCurrentRowIndex(entryKey));
        }
        return state;
    }

    @Override
    public void setFieldProperty(String key, String property, Object value) {
        view.log("clientProperty " + key + "." + property, value);
    }

    @Override
    public void invokeControlMethod(String key, String method, Object... args) {
        view.log("clientMethod " + key + "." + method, args);
    }
}
