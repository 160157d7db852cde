/*
 * Adds a confirmation step to the disable operation of the accumulator list and sets an option on
 * delete. A first disable call has no disable_acc variable, so disableConfirm cancels it and shows
 * an OK/Cancel prompt with the number of selected rows. On Yes, confirmCallBack invokes disable
 * again with disable_acc set, and beforeDoOperation lets that second run go through.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import java.text.MessageFormat;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

public final class AccumulatorListPlugin extends SWCDataBaseList {

    private static final String DISABLE_ACC = "disable_acc";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SWCStringUtils.equals("disable", operateKey)) {
            disableConfirm(operate, args);
        } else if (SWCStringUtils.equals("delete", operateKey)) {
            // The delete operation receives the variable ignorerefentityids with the value
            // hsas_cumulaterecord in its option.
            operate.getOption().setVariableValue("ignorerefentityids", "hsas_cumulaterecord");
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();
        switch(callBackId){
            case DISABLE_ACC:
                // Only a Yes result runs the operation again; any other answer leaves the earlier
                // cancel in place, so nothing is disabled.
                if (MessageBoxResult.Yes.equals(result)) {
                    OperateOption operateOption = OperateOption.create();
                    operateOption.setVariableValue(DISABLE_ACC, "true");
                    this.getView().invokeOperation("disable",operateOption);
                }
                break;
            default:
                break;
        }
    }
    private void disableConfirm(FormOperate operate, BeforeDoOperationEventArgs args) {
        RefObject<String> afterConfirm = new RefObject();
        ListSelectedRowCollection selectedRows = this.getSelectedRows();
        // Only the presence of disable_acc is checked, not its value; with three selected rows the
        // prompt reports 3 rows.
        if (!operate.getOption().tryGetVariableValue(DISABLE_ACC, afterConfirm)) {
            args.setCancel(true);
            String msg = ResManager.loadKDString("选中的{0}行记录禁用后，将导致累加器不可用。是否继续？", "AccumulatorListPlugin_0", "swc-hsas-formplugin");
            this.getView().showConfirm(MessageFormat.format(msg,selectedRows.size()), MessageBoxOptions.OKCancel, new ConfirmCallBackListener(DISABLE_ACC));
        }
    }
}
