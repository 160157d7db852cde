// Stand-in for the platform's control: a keyed element of a form that hears clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.Host;

public class Control {
    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();

    public Control() {
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view == null ? null : view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        if (!clickListeners.contains(listener)) {
            clickListeners.add(listener);
        }
    }

    /** A user click: every click listener hears it. */
    public void click() {
        EventObject evt = new EventObject(this);
        kd.bos.form.control.events.BeforeClickEvent before = new kd.bos.form.control.events.BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            if (l instanceof kd.bos.form.plugin.AbstractFormPlugin) {
                ((kd.bos.form.plugin.AbstractFormPlugin) l).beforeClick(before);
            }
        }
        lastClickCancelled = before.isCancel();
        if (before.isCancel()) {
            return;
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(evt);
        }
    }

    public void setVisible(boolean visible) {
        view.setVisible(visible, key);
    }

    /** Writes a line to the host log, prefixed with the form and this control's key. */
    protected void log(String what) {
        log(what, null);
    }

    protected void log(String what, Object detail) {
        if (view instanceof kd.bos.mvc.form.FormView) {
            // The view names the log line (a list by its bill form).
            ((kd.bos.mvc.form.FormView) view).log(what + " " + key, detail);
        } else {
            Host.log(view == null ? "?" : view.getFormId(), what + " " + key, detail);
        }
    }

    private boolean lastClickCancelled;

    /** Host: whether a plug-in cancelled the last click before it was handled. */
    public boolean isLastClickCancelled() {
        return lastClickCancelled;
    }
}
