// Stand-in for the platform's session: the views open in the host run, by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;
import kd.bos.mvc.form.FormView;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open view of the page, or null when it is gone or closed. */
    public IFormView getView(String pageId) {
        FormView view = Host.view(pageId);
        return view == null || view.isClosed() ? null : view;
    }

    private SessionManager() {
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    /** The show parameter of an open page, or null. */
    public kd.bos.form.FormShowParameter getFormShowParameter(String pageId) {
        FormView view = pageId == null ? null : Host.view(pageId);
        return view == null ? null : view.getFormShowParameter();
    }
}
