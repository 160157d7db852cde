/*
 * Lets a user edit a header text passed in by the opening page and send it back. Before binding,
 * the subheadcontent custom parameter seeds the model field of the same name. Clicking btnok reads
 * that field, rejects text longer than 255 characters with an error notification, and otherwise
 * returns the text to the parent and closes the form.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
* 表头内容维护表单，校验长度后回传父页面
*/
public final class BankOfferTextConPlugin extends AbstractFormPlugin {

    //表头长度最大
    private static final int MAX_ROWLENGTH = 255;

    @Override
    public void beforeBindData(EventObject eventObject) {
        init();
    }

    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);
        this.addClickListeners(new String[]{"btnok"});
    }


    @Override
    public void click(EventObject evt) {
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
        String subHeadContent = (String) this.getView().getFormShowParameter().getCustomParam("subheadcontent");
        this.getModel().setValue("subheadcontent", subHeadContent);
    }

    private void saveInput() {
        String subHeadContent = this.getModel().getDataEntity().getString("subheadcontent");
        // A blank or null value skips the length check and is returned as it is. A 256-character
        // value shows the error and leaves the form open, so nothing is returned.
        if (StringUtils.isNotBlank(subHeadContent) && subHeadContent.length() > MAX_ROWLENGTH) {
            this.getView().showErrorNotification(ResManager.loadKDString("表头内容长度不能超过255。", "BankOfferTplTips_19", "swc-hsas-formplugin", new Object[0]));
            return;
        }
        this.getView().returnDataToParent(subHeadContent);
        this.getView().close();
    }

}
