// Stand-in for the payroll library's calculation-step helper.
package kd.swc.hsbp.business.calstep;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public final class CalStepHelper {
    private CalStepHelper() {
    }

    /** A page opened from a calculation step opens its forms in the step's drawer. */
    public static void setPageDrawer(IFormView view, FormShowParameter parameter) {
        Object stepId = view.getFormShowParameter().getCustomParam("calStepId");
        if (stepId != null) {
            parameter.getOpenStyle().setShowType(ShowType.Drawer);
            parameter.setCustomParam("calStepId", stepId);
        }
    }

    /** The bill page of a row, opened in view status in a new tab, or in the step's drawer. */
    public static kd.bos.bill.BillShowParameter buildBaseShowParameter(IFormView view, String formId, Long pkId) {
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(kd.bos.bill.OperationStatus.VIEW);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        setPageDrawer(view, parameter);
        return parameter;
    }
}
