// Stand-in for the payroll library's page security check: a page that may only be opened from the
// product carries a flag bound to its form id, and a page opened without it is refused.
package kd.swc.hsbp.business.servicehelper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;

public final class SWCSecurityServiceHelper {
    private static final String FLAG = "swcSecurityFlag";

    private SWCSecurityServiceHelper() {
    }

    public static void setSwcSecurityFlag(FormShowParameter parameter) {
        parameter.setCustomParam(FLAG, flag(parameter.getFormId()));
    }

    /** Cancels the open of a page whose show parameter lacks the flag of its form. */
    public static void checkSwcSecurityFlag(PreOpenFormEventArgs args) {
        FormShowParameter parameter = args.getFormShowParameter();
        if (!flag(parameter.getFormId()).equals(parameter.getCustomParam(FLAG))) {
            args.setCancel(true);
            args.setCancelMessage("非法访问，请从业务页面打开。");
        }
    }

    private static String flag(String formId) {
        return Integer.toHexString((formId + "#swc").hashCode());
    }
}
