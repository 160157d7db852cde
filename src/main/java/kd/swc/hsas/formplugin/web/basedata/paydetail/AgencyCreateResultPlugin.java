/*
 * Shows the result of an agency generation and offers an OK button that returns showBill=true to
 * the parent; the button is hidden when nothing succeeded.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 代理生成结果表单插件
 */
public final class AgencyCreateResultPlugin extends AbstractFormPlugin {
    private static final String BTN_OK = "btnyes";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterBindData(EventObject e) {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // successCount comes from the caller's custom parameters; when it is 0 the OK button is
        // hidden, so the dialog can only be closed without returning data.
        Integer successCount = (Integer) formShowParameter.getCustomParam("successCount");
        if (successCount == 0) {
            this.getView().setVisible(false, BTN_OK);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                // Only the OK path returns data, and showBill is its only key.
                Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
                returnData.put("showBill", Boolean.TRUE);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;

            default:
                break;
        }
    }

}
