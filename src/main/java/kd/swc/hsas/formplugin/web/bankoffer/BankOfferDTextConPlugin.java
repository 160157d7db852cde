/*
 * Dialog for entering a fixed text value. Before binding, it fills fieldvalue from the custom
 * parameter of the same name, and the OK button returns the text to the parent as a plain string
 * and closes.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 自定义文本格式配置
 */

public final class BankOfferDTextConPlugin extends AbstractFormPlugin {
    private static final int MAX_ROWLENGTH = 255;//字段长度

    @Override
    public void beforeBindData(EventObject eventObject) {
        this.init();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {//控件点击事件
        super.click(evt);
        Control sControl = (Control) evt.getSource();
        switch (sControl.getKey()) {
            case "btnok":
                saveInput();
                break;
            default:
                break;
        }
    }

    private void init() {
        String fieldValue = (String) this.getView().getFormShowParameter().getCustomParam("fieldvalue");
        this.getModel().setValue("fieldvalue", fieldValue);
    }

    private void saveInput() {//文本长度检查
        String fieldValue = this.getModel().getDataEntity().getString("fieldvalue");
        // Blank values skip the length check. Anything longer than 255 characters, e.g. 256, shows
        // an error and returns early, leaving the dialog open for editing, while exactly 255
        // passes.
        if(StringUtils.isNotBlank(fieldValue)&&fieldValue.length()>MAX_ROWLENGTH){
            this.getView().showErrorNotification(ResManager.loadKDString("字段取值长度不能超过255。", "BankOfferTplTips_20", "swc-hsas-formplugin"));
            return;
        }
        this.getView().returnDataToParent(fieldValue);
        this.getView().close();
    }
}
