/*
 * Asks whether to split by currency. Before binding it shows the message passed by the caller and
 * can hide the split option. On OK it returns the choice together with result=true to the parent.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import com.google.common.collect.Maps;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 币种拆分确认表单插件
 */
public final class AgencyCurConfirmPlugin extends AbstractFormPlugin {
    private static final String CONTEXT = "context";
    private static final String BTN_OK = "btnyes";
    private static final String LBL_ISSPLIT = "issplit";
    private static final String AP_ISSPLIT = "issplitap";

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void beforeBindData(EventObject eventObject) {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        Map<String, Object> params = formParam.getCustomParams();
        // The text in custom param context is copied into the model field of the same name for
        // display.
        String context = (String) params.get(CONTEXT);
        Boolean isShowSplit = (Boolean) params.get("isShowSplit");
        this.getModel().setValue("context", context);
        // Only an explicit false hides the issplitap panel; a missing parameter leaves it visible,
        // and setVisible receives that false value itself.
        if (isShowSplit != null && !isShowSplit.booleanValue()) {
            this.getView().setVisible(isShowSplit, AP_ISSPLIT);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key) {
            case BTN_OK:
                Map<String, Boolean> returnData = Maps.newHashMapWithExpectedSize(16);
                // An unset checkbox reads as null and is returned as false, so the parent always
                // receives a non-null issplit.
                Boolean issplit = (Boolean) this.getModel().getValue(LBL_ISSPLIT);
                if (issplit != null && issplit) {
                    returnData.put(LBL_ISSPLIT, Boolean.TRUE);
                } else {
                    returnData.put(LBL_ISSPLIT, Boolean.FALSE);
                }
                // result=true marks a confirmed close; closing by any other means returns nothing
                // from this plugin.
                returnData.put("result", Boolean.TRUE);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;

            default:
                break;
        }
    }

}
