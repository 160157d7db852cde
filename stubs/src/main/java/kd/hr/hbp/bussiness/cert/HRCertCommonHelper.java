// Stand-in for the HR library's certificate notice page: which notice, with its message.
package kd.hr.hbp.bussiness.cert;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;

public final class HRCertCommonHelper {
    private HRCertCommonHelper() {
    }

    public static FormShowParameter getFormShowParameter(String noticeType, String title, String message) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("hrcs_certnotice");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCustomParam("noticeType", noticeType);
        if (message != null) {
            parameter.setCustomParam("message", message);
        }
        return parameter;
    }
}
