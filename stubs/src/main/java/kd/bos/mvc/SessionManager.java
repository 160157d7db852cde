// Stand-in for the platform's session manager: the views of the host run by page id.
package kd.bos.mvc;

import kd.bos.form.IFormView;
import kd.bos.host.Host;

public final class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();

    private SessionManager() {
    }

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getViewNoPlugin(String pageId) {
        return Host.view(pageId);
    }

    public IFormView getView(String pageId) {
        return Host.view(pageId);
    }
}
