// Stand-in for the payroll library's show form helper: the parameter of the platform's operation
// result dialog, with its title, summary message and error lines.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {
    private SWCShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String title, String message, List<String> errors) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_operationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        parameter.setCustomParam("title", message);
        parameter.setCustomParam("errorMsgs", errors);
        return parameter;
    }

    /** The state a bill opens in for its bill status: saved A edits, submitted B, audited C. */
    public static kd.bos.bill.BillOperationStatus getBillOperationStatus(String billStatus) {
        if ("A".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.EDIT;
        }
        if ("B".equals(billStatus)) {
            return kd.bos.bill.BillOperationStatus.SUBMIT;
        }
        return "C".equals(billStatus) ? kd.bos.bill.BillOperationStatus.AUDIT : kd.bos.bill.BillOperationStatus.VIEW;
    }
}
