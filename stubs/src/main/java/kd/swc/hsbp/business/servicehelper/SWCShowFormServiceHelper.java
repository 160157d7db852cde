// Stand-in for the payroll library's show-form helper: the operation-result dialog with its messages.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class SWCShowFormServiceHelper {
    private SWCShowFormServiceHelper() {
    }

    public static FormShowParameter getOperationResultParameter(String operateName, String title, List<String> messages) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("ide_showoperationresult");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(title);
        if (operateName != null) {
            parameter.setCustomParam("operateName", operateName);
        }
        parameter.setCustomParam("title", title);
        parameter.setCustomParam("messages", messages);
        return parameter;
    }
}
