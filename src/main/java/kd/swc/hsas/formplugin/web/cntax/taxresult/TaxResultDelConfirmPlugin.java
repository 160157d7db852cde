/*
 * Backs a modal that confirms deleting tax withholding results. OK returns the "delother" checkbox
 * as "1" or "0", Cancel returns "cancel" = "1", and both then close the window so the parent's
 * close callback receives the map.
 */
package kd.swc.hsas.formplugin.web.cntax.taxresult;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.swc.hsbp.formplugin.web.SWCBaseFormPlugin;

/**
 * 删除确认页面，选择是否同时删除其余数据
 */
public class TaxResultDelConfirmPlugin extends SWCBaseFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok", "btncancel");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();
        switch (key){
            case "btnok":
                clickOk();
                break;
            case "btncancel":
                clickCancel();
                break;
        }
    }

    /**
     * 点击“取消”
     */
    private void clickCancel() {
        Map<String, String> returnMap = new HashMap<>(16);
        returnMap.put("cancel", "1");
        getView().returnDataToParent(returnMap);
        getView().close();
    }

    /**
     * 点击“确定”
     */
    private void clickOk() {
        Map<String, String> returnMap = new HashMap<>(16);
        // Only "delother" is put here, so the parent reads a null "cancel" and goes ahead with the
        // delete.
        returnMap.put("delother", getModel().getDataEntity().getBoolean("delother") ? "1" : "0");
        getView().returnDataToParent(returnMap);
        getView().close();
    }
}
