/*
 * Shows a read-only detail card by copying four string custom parameters into the labels whose
 * control keys match the parameter names.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import java.util.EventObject;

import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Label;
import kd.swc.hsbp.formplugin.web.SWCDataBaseEdit;

public final class PaySchDetailCardPlugin extends SWCDataBaseEdit {

    private static final String KEY_PAYBIZACTIONNAME = "paybizactionname";

    private static final String KEY_PERIODNAME = "periodname";

    private static final String KEY_PAYROLLGRPNAME = "payrollgrpname";

    private static final String KEY_PAYSCHDATE = "payschdate";

    /**
     * Each key is used both as the custom-parameter name and as the label control key, so a new
     * field needs a matching parameter and a matching label.
     */
    @Override
    public void beforeBindData(final EventObject e) {
        super.beforeBindData(e);

        final FormShowParameter parameter = this.getView().getFormShowParameter();
        final String payBizActionName = (String) parameter.getCustomParam(KEY_PAYBIZACTIONNAME);
        final String periodName = (String) parameter.getCustomParam(KEY_PERIODNAME);
        final String payRollGrpName = (String) parameter.getCustomParam(KEY_PAYROLLGRPNAME);
        final String paySchDate = (String) parameter.getCustomParam(KEY_PAYSCHDATE);

        final Label payBizActionNameLabel = (Label) this.getView().getControl(KEY_PAYBIZACTIONNAME);
        final Label periodNameLabel = (Label) this.getView().getControl(KEY_PERIODNAME);
        final Label payRollGrpNameLabel = (Label) this.getView().getControl(KEY_PAYROLLGRPNAME);
        final Label paySchDateLabel = (Label) this.getView().getControl(KEY_PAYSCHDATE);

        payBizActionNameLabel.setText(payBizActionName);
        periodNameLabel.setText(periodName);
        payRollGrpNameLabel.setText(payRollGrpName);
        paySchDateLabel.setText(paySchDate);
    }

    @Override
    public void initialize() {
        super.initialize();
    }
}
