/*
 * Displays a message from the caller about an entry limit and, when OK is pressed, returns
 * result=true to the parent and closes.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 分录限制确认表单插件
 */
public final class AgencyEntryLimitConfirmPlugin extends AbstractFormPlugin {
    private static final String MSG = "msg";
    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        // Custom param msg is copied into the model field msg; when the caller passes none, null
        // is handed to setValue.
        String context = (String) params.get(MSG);
        this.getModel().setValue(MSG, context);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
                // Only the OK path returns data, so the parent gets no result when the dialog is
                // closed another way.
                returnData.put("result", Boolean.TRUE);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;

            default:
                break;
        }
    }

}
