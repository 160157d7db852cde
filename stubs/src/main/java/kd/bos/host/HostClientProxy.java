// Host stand-in: the client view proxy of a view; each action sent to the browser is logged.
package kd.bos.host;

import kd.bos.form.IClientViewProxy;
import kd.bos.mvc.form.FormView;

public class HostClientProxy implements IClientViewProxy {
    private final FormView view;

    public HostClientProxy(FormView view) {
        this.view = view;
    }

    @Override
    public void addAction(String action, Object param) {
        view.log("action " + action, param);
    }
}
