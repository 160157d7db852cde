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
}
