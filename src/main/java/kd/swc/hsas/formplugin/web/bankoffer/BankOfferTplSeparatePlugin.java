/*
 * Returns the chosen separator to the parent page and always reports whether the user confirmed. A
 * successful donothing_ok operation sends isOk true with the separate field value, marks the page
 * cache, and closes the form. beforeClosed then sees the mark and sends nothing more. Any other
 * close sends isOk false.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 银行报盘分隔符选择表单插件
 */
public final class BankOfferTplSeparatePlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "donothing_ok";

    private static final String CLOSE_TRUE = "1";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if (BTN_OK.equals(operateKey) && args.getOperationResult().isSuccess()) {
            Map<String,Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.TRUE);
            returnData.put("separate", getModel().getValue("separate"));
            // This must be set before close() so that beforeClosed skips sending a second reply
            // with isOk false.
            getPageCache().put("isClose", CLOSE_TRUE);
            getView().returnDataToParent(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent event) {
        String closeTrue = getPageCache().get("isClose");
        // The mark is empty when the form is closed any way other than a successful OK.
        if (SWCStringUtils.isEmpty(closeTrue)) {
            Map<String, Object> returnData = Maps.newHashMapWithExpectedSize(16);
            returnData.put("isOk", Boolean.FALSE);
            getView().returnDataToParent(returnData);
        }
    }
}
