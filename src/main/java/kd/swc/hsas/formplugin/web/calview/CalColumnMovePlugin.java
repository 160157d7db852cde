/*
 * Backs a small dialog where the user enters a row number for moving a column. The dialog refuses
 * to open without a parent page and clears the number when new data is created. On click it checks
 * that the number lies in 1 to 500. On OK it returns a map with clickStatus "ok" and the number,
 * which beforeClosed forwards to the parent page.
 */
package kd.swc.hsas.formplugin.web.calview;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 描述： 列移动参数界面
 *
 */
public final class CalColumnMovePlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "btnok";
    private static final String ROWNNUMBER = "rownumber";

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // Without a parent page there is nowhere to return the result, so opening is cancelled.
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject eventObject) {
        getView().getModel().setValue(ROWNNUMBER, null);
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String clkKey = control.getKey();
        Map<String, Object> returnData = new HashMap<>();
        int rownumber = getModel().getDataEntity().getInt(ROWNNUMBER);
        // The range is checked before the button key is compared, so an out-of-range value such as
        // 0 or 501 stops any click with the notification, and the dialog stays open.
        if (rownumber < 1 || rownumber > 500) {
            getView().showErrorNotification(ResManager.loadKDString("数值范围[1,500]", "CalColumnMovePlugin_0", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        if (BTN_OK.equals(clkKey)) {
            returnData.put("clickStatus", "ok");
            returnData.put(ROWNNUMBER, rownumber);
            getView().setReturnData(returnData);
            getView().close();
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent beforeClosedEvent) {
        Object returnData = this.getView().getReturnData();
        if (returnData != null) {
            this.getView().returnDataToParent(returnData);
        }
    }
}
