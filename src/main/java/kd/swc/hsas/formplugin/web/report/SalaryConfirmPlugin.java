/*
 * Runs a small confirm dialog. It shows the "message" custom parameter passed by the calling page
 * and waits for one of three buttons. Whichever button is clicked, the dialog returns a one-entry
 * map to its parent under the key "option" ("add", "import" or "cancel") and then closes.
 */
package kd.swc.hsas.formplugin.web.report;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public final class SalaryConfirmPlugin extends AbstractFormPlugin {
    /**
     * 追加
     */
    private static final String KEY_ADD = "btnadd";
    /**
     * 导入
     */
    private static final String KEY_IMPORT = "btnimport";
    /**
     * 取消
     */
    private static final String KEY_CANCEL = "btncancel";

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{KEY_ADD, KEY_IMPORT, KEY_CANCEL});
    }

    @Override
    public void afterCreateNewData(final EventObject e) {
        super.afterCreateNewData(e);
        final String message = (String) this.getView().getFormShowParameter().getCustomParam("message");
        final Label cfmMessage = (Label) this.getControl("message");
        cfmMessage.setText(message);
    }

    /**
     * Any click the dialog listens for ends it. A key outside the three cases leaves the map
     * empty, but that empty map is still returned and the view still closes.
     */
    @Override
    public void click(final EventObject evt) {
        super.click(evt);
        final Control ctrl = (Control) evt.getSource();
        final String key = ctrl.getKey();
        final Map<String, String> returnData = new HashMap<>(1);
        switch (key) {
            case KEY_ADD:
                returnData.put("option", "add");
                break;
            case KEY_IMPORT:
                returnData.put("option", "import");
                break;
            case KEY_CANCEL:
                returnData.put("option", "cancel");
                break;
            default:
                break;
        }
        this.getView().returnDataToParent(returnData);
        this.getView().close();
    }

}
