// Stand-in for the payroll library's micro-service caller: the services other applications offer
// are answered here from the host store.
package kd.swc.hsbp.common.util;

import kd.bos.host.Host;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;

public final class SWCMServiceUtils {
    private SWCMServiceUtils() {
    }

    public static Object invokeHRMPService(String app, String service, String method, Object[] args) {
        Host.log("mservice", app + "." + service + "." + method, args);
        if ("getEmpgroupByAppNumber".equals(method)) {
            return SWCPermissionServiceHelper.getEmpgroupByAppNumber((String) args[0]);
        }
        throw new UnsupportedOperationException(app + "." + service + "." + method);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        Host.log("mservice", app + "." + service + "." + method, args);
        if ("IHSCSService".equals(service)) {
            return kd.swc.hscs.business.formula.FormulaAnalogCalService.invoke(method, args);
        }
        return null;
    }
}
