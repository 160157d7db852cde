// Stand-in for the payroll library's payroll task helper: the task mutex (one operation holds a task until it releases it, kept for the host run), task status from its persons, rule versions and permission item names.
package kd.swc.hsbp.business.cal.helper;

import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTaskMutex;

public final class PayrollTaskHelper {
    private static final Map<String, String> LOCKS = new LinkedHashMap<>();

    static {
        Host.onReset(() -> {
            synchronized (LOCKS) {
                LOCKS.clear();
            }
        });
    }

    private PayrollTaskHelper() {
    }

    /**
     * Takes the data for the operation: null when taken or already held by the same operation,
     * else the holder.
     */
    public static CalPayRollTaskMutex tryLock(String entityNumber, String dataId, String operationKey) {
        synchronized (LOCKS) {
            String key = entityNumber + "/" + dataId;
            String holder = LOCKS.get(key);
            if (holder == null || holder.equals(operationKey)) {
                LOCKS.put(key, operationKey);
                return null;
            }
            return new CalPayRollTaskMutex(entityNumber, dataId, holder);
        }
    }

    /** Frees the data if the operation holds it. */
    public static void release(String entityNumber, String dataId, String operationKey) {
        synchronized (LOCKS) {
            LOCKS.remove(entityNumber + "/" + dataId, operationKey);
        }
    }

    /** The display name of a permission item: the operation it belongs to, else the operation a form's metadata binds to it, else the item itself. */
    public static String getPermItemName(String permItemId) {
        for (CalPersonOperationEnum op : CalPersonOperationEnum.values()) {
            if (op.getPermission().equals(permItemId)) {
                return op.getOperationName();
            }
        }
        String name = kd.bos.host.Metadata.permItemName(permItemId);
        return name == null ? permItemId : name;
    }

    /** Sets a task's status from its main persons: none created, all uncalculated, else calculated. */
    public static void updateCalPayRollTaskStatus(Long calTaskId) {
        DynamicObject task = Store.find("hsas_calpayrolltask", calTaskId);
        if (task == null) {
            return;
        }
        Set<String> states = Store.load("hsas_calperson", new QFilter("caltask.id", "=", calTaskId),
            new QFilter("calmainid", "=", 0L)).stream().map(p -> p.getString("calstatus")).collect(Collectors.toSet());
        String status;
        if (states.isEmpty()) {
            status = CalPayrollTaskStateEnum.CREATE.getCode();
        } else if (states.size() == 1 && states.contains(CalStateEnum.UNCAL.getCode())) {
            status = CalPayrollTaskStateEnum.UNCAL.getCode();
        } else {
            status = CalPayrollTaskStateEnum.CALED.getCode();
        }
        DynamicObject copy = Store.copy(task);
        copy.set("taskstatus", status);
        Store.save(copy);
    }

    /** Versions of a calculation rule (hsas_calrule rows with boid) in effect by the date, latest first. */
    public static DynamicObject[] queryCalRuleVersionArr(long calRuleId, Date date) {
        List<DynamicObject> versions = Store.load("hsas_calrule", new QFilter("boid", "=", calRuleId));
        return versions.stream()
            .filter(v -> date == null || v.getDate("bsed") == null || !v.getDate("bsed").after(date))
            .sorted(Comparator.comparing((DynamicObject v) -> v.getDate("bsed"),
                Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
            .toArray(DynamicObject[]::new);
    }

    /** Whether a task calculates tax: its rule version has tax calculation on ("opentaxcal" 1 or 2). */
    public static boolean isUseCalTax(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.find("hsas_calpayrolltask", calTaskId);
        Object rule = task == null ? null : task.get("calrulev");
        String openTaxCal = rule instanceof DynamicObject ? ((DynamicObject) rule).getString("opentaxcal") : null;
        return "1".equals(openTaxCal) || "2".equals(openTaxCal);
    }
}
