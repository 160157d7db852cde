/*
 * Confirmation dialog that shows how many selected rows a delete covers and how many of them
 * succeeded or failed, and that tells its parent when the user confirms. The counts arrive as the
 * custom parameters totalnum, successnum and failnum. The dialog refuses to open without a parent
 * page, because its only result is returned to that parent.
 */
package kd.swc.hsas.formplugin.web.common;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @Description 通用删除提示框
 *
 */
public final class CommonDeleteConfirmPlugin extends AbstractFormPlugin {

    private static final String BTN_OK = "confirm";
    private static final String KEY_SELECT_TIPS = "selecttips";
    private static final String KEY_SUCCESS_TIPS = "successtips";
    private static final String KEY_FAIL_TIPS = "failtips";

    /** {@inheritDoc} */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);

        FormShowParameter formShowParameter = e.getFormShowParameter();
        // With no show parameter or no parent page id, the open is cancelled, so the dialog never
        // appears on its own.
        if (formShowParameter == null || formShowParameter.getParentPageId() == null) {
            e.setCancel(true);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void registerListener(EventObject args) {
        super.registerListener(args);

        this.addClickListeners(BTN_OK);
    }

    /** {@inheritDoc} */
    @Override
    public void beforeBindData(EventObject args) {
        FormShowParameter param = this.getView().getFormShowParameter();

        // Each count defaults to 0 when missing. A value that is not an Integer makes this cast
        // throw ClassCastException.
        Integer totalCount = (Integer) param.getCustomParam("totalnum");
        if (totalCount == null) {
            totalCount = 0;
        }

        Integer successnum = (Integer) param.getCustomParam("successnum");
        if (successnum == null) {
            successnum = 0;
        }

        Integer failnum = (Integer) param.getCustomParam("failnum");
        if (failnum == null) {
            failnum = 0;
        }

        Label label = (Label) this.getControl(KEY_SELECT_TIPS);
        // The tips label is optional on the layout, and this check lets forms without it still
        // bind.
        if (label != null) {
            // {0} takes totalCount. For example, 5 produces the sentence for five selected rows.
            String msg = ResManager.loadKDString("你已选中{0}行分录数据，其中：", "CalRuleDeleteConfirmPlugin_0",
                "swc-hsas-formplugin", new Object[] { totalCount });
            label.setText(msg);
        }

        // The success and fail counts go into model fields, not labels.
        this.getModel().setValue("successnum", successnum);
        this.getModel().setValue("failnum", failnum);
    }

    /** {@inheritDoc} */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String key = ((Control) evt.getSource()).getKey();

        switch (key) {
            case BTN_OK:
                Map<String, Boolean> returnData = new HashMap<>(16);
                // The parent receives a map with the key confirm set to true. Closing the dialog
                // any other way returns no data.
                returnData.put(BTN_OK, Boolean.TRUE);
                this.getView().returnDataToParent(returnData);
                this.getView().close();
                break;
            default:
        }
    }
}
