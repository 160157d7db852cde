/*
 * Dialog that lets the user pick one object in the fieldvalue field and hands it back to the
 * caller. Before binding, it preselects the object whose id arrives as the fieldselect custom
 * parameter. The OK button returns the chosen object's id, name and fetchpath to the parent as a
 * map, then closes.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * @Description 自定义薪资发部配置
 */
public final class BankOfferCustomConPlugin extends AbstractFormPlugin {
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
        String fieldValue = (String) this.getView().getFormShowParameter().getCustomParam("fieldselect");
        // An empty or null parameter sets 0 instead of parsing; a non-numeric string makes
        // Long.parseLong throw NumberFormatException.
        this.getModel().setValue("fieldvalue", SWCStringUtils.isEmpty(fieldValue) ? 0 : Long.parseLong(fieldValue));
    }

    private void saveInput() {
        DynamicObject fieldValue = this.getModel().getDataEntity().getDynamicObject("fieldvalue");
        if (fieldValue == null) {
            this.getView().close();
            return;
        }
        Map<String, Object> map = new HashMap<>(16);
        // The keys id, name and fetchpath are what the parent receives through returnDataToParent.
        map.put("id", fieldValue.getLong("id"));
        map.put("name", fieldValue.getString("name"));
        map.put("fetchpath", fieldValue.getString("fetchpath"));
        this.getView().returnDataToParent(map);
        this.getView().close();
    }
}
