/*
 * Shows a preview of text content in the codeeditap code editor. After binding, a non-blank
 * textcontent custom parameter is run through BankOfferHelper.extractMessage together with the
 * name-to-demo map and written to the editor, which is then refreshed. Blank or missing content
 * leaves the editor unchanged.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import java.util.EventObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hsas.business.bankoffer.BankOfferHelper;

/**
 * 银行报盘文本预览插件
 */
public final class BankOfferTxtPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterBindData(EventObject eventObject) {
        super.afterBindData(eventObject);
        setTxtTitleContent();
    }

    private void setTxtTitleContent() {
        String txtContent = (String) this.getView().getFormShowParameter().getCustomParam("textcontent");
        if (StringUtils.isNotBlank(txtContent)) {
            txtContent = BankOfferHelper.extractMessage(txtContent, null, BankOfferHelper.getNameToDemoMap());
            CodeEdit codeTextEditor = this.getView().getControl("codeeditap");
            codeTextEditor.setText(txtContent);
            this.getView().updateView("codeeditap");
        }
    }
}
