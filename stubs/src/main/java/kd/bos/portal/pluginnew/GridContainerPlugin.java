// Stand-in for the portal's home page card container plug-in: once the page is bound, the user's
// scheme layout (else the system default) is handed to resetGridContainerLayout, which shows it.
package kd.bos.portal.pluginnew;

import java.util.Collections;
import java.util.EventObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.portal.constant.SchemeType;

public class GridContainerPlugin extends AbstractFormPlugin {
    @Override
    public void afterBindData(EventObject e) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject scheme = CardUtils.loadScheme(SchemeType.UserScheme, userId, "layout", Collections.emptyList(),
            true, getView());
        if (scheme == null) {
            scheme = CardUtils.loadScheme(SchemeType.SysDefScheme, userId, "layout", Collections.emptyList(), true, getView());
        }
        resetGridContainerLayout(scheme == null ? null : scheme.getString("layout"));
    }

    public void resetGridContainerLayout(String layout) {
        ((FormView) getView()).log("layout", layout);
    }
}
