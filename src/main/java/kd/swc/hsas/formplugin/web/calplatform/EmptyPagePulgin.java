/*
 * Shows the opener's message custom parameter in the cardname label and makes the label visible;
 * with no message the label is left as it is.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import java.util.EventObject;

import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

public final class EmptyPagePulgin extends AbstractFormPlugin {

    private static final String KEY_CARDNAME = "cardname";

    @Override
    public void beforeBindData(EventObject e) {
        String message = (String) this.getView().getFormShowParameter().getCustomParam("message");
        if (SWCStringUtils.isNotEmpty(message)) {
            Label control = (Label) this.getControl(KEY_CARDNAME);
            control.setText(message);
            // The label is made visible only when there is text to show.
            this.getView().setVisible(Boolean.TRUE, KEY_CARDNAME);
        }
    }
}
