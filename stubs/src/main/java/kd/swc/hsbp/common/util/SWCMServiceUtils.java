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
        if ("addHisCalPerson".equals(method)) {
            return addHisCalPerson((Long) args[0], (java.util.List<?>) args[1], (java.util.Date) args[2], (java.util.Date) args[3]);
        }
        if ("hscs".equals(app) && "ICalPersonService".equals(service)) {
            return kd.bos.host.CalPersonServiceHost.invoke(method, args);
        }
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

    /**
     * The calculation person service adding historical salary file versions to a task: one
     * hsas_calperson row per version with the salary period; an error text when a version's file is
     * already in the task or the version is gone.
     */
    private static String addHisCalPerson(Long taskId, java.util.List<?> fileIds, java.util.Date start, java.util.Date end) {
        kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper persons =
            new kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper("hsas_calperson");
        for (Object fileId : fileIds) {
            kd.bos.dataentity.entity.DynamicObject file = kd.bos.host.Store.find("hsas_salaryfile", fileId);
            if (file == null) {
                return "salary file " + fileId + " does not exist";
            }
            kd.bos.orm.query.QFilter same = new kd.bos.orm.query.QFilter("caltask", "=", taskId);
            same.and(new kd.bos.orm.query.QFilter("salaryfile.boid", "=", file.get("boid")));
            if (persons.isExists(new kd.bos.orm.query.QFilter[] {same})) {
                return "salary file " + file.getString("number") + " is already in the task";
            }
        }
        for (Object fileId : fileIds) {
            kd.bos.dataentity.entity.DynamicObject person = persons.generateEmptyDynamicObject();
            person.set("caltask", taskId);
            person.set("salaryfile", kd.bos.host.Store.find("hsas_salaryfile", fileId));
            person.set("startdate", start);
            person.set("enddate", end);
            persons.saveOne(person);
        }
        return null;
    }
}
