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
        if ("queryPromptForString".equals(method)) {
            return queryPrompt(args);
        }
        if ("getEmpgroupByAppNumber".equals(method)) {
            return SWCPermissionServiceHelper.getEmpgroupByAppNumber((String) args[0]);
        }
        throw new UnsupportedOperationException(app + "." + service + "." + method);
    }

    public static Object invokeSWCService(String app, String service, String method, Object[] args) {
        Host.log("mservice", app + "." + service + "." + method, args);
        if ("hscs".equals(app) && "IImportTaskService".equals(service)) {
            return kd.swc.hscs.mservice.ImportTaskService.invoke(method, args);
        }
        if ("IHSCSService".equals(service)) {
            return kd.swc.hscs.business.formula.FormulaAnalogCalService.invoke(method, args);
        }
        return null;
    }

    /**
     * The tips service of the HR configuration app: the hrcs_prompt rows (entity, control, content)
     * of the asked controls, as entity to control to tip texts.
     */
    @SuppressWarnings("unchecked")
    private static Object queryPrompt(Object[] args) {
        java.util.Map<String, java.util.Set<String>> asked = (java.util.Map<String, java.util.Set<String>>) args[0];
        java.util.Map<String, java.util.Map<String, java.util.Set<String>>> result = new java.util.LinkedHashMap<>();
        for (kd.bos.dataentity.entity.DynamicObject row : kd.bos.host.Store.rows("hrcs_prompt")) {
            String entity = row.getString("entity");
            String control = row.getString("control");
            if (asked.containsKey(entity) && asked.get(entity).contains(control)) {
                result.computeIfAbsent(entity, k -> new java.util.LinkedHashMap<>())
                    .computeIfAbsent(control, k -> new java.util.LinkedHashSet<>()).add(row.getString("content"));
            }
        }
        return result;
    }
}
