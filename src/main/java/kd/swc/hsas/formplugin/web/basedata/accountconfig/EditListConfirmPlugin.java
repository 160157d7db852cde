/*
 * Shows a confirmation message and returns the user's answer to the opening page. Custom
 * parameters supply the context text and two flags that control whether the ftitle and radiofield
 * controls are visible. Pressing btnyes returns isOk true, the id and num values passed in, and
 * the radiofield value as isIgnore, then closes the form.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class EditListConfirmPlugin extends AbstractFormPlugin {

    private static final String CONTEXT ="context";

    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        // Only btnyes is registered, so other keys match no case and do nothing.
        switch (key) {
            case BTN_OK:
                doYes();
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        String context = (String)params.get(CONTEXT);
        Boolean isRadioField = (Boolean)params.get("isRadioField");
        Boolean isFtitle = (Boolean)params.get("isFtitle");
        // The message text goes into the model, while the two flags only toggle control
        // visibility.
        this.getModel().setValue(CONTEXT, context);
        this.getView().setVisible(isFtitle, new String[]{"ftitle"});
        this.getView().setVisible(isRadioField, new String[]{"radiofield"});
    }

    private void doYes() {
        Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(3);
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        returnData.put("isOk", Boolean.TRUE);
        // id and num are copied unchanged from the show parameters, so the reply carries the same
        // values the parent sent in.
        returnData.put("id", params.get("id") );
        // The radio value is read from the model at click time and is returned even when
        // isRadioField hid the control.
        returnData.put("isIgnore", this.getModel().getValue("radiofield") );
        returnData.put("num", params.get("num") );
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }
}
