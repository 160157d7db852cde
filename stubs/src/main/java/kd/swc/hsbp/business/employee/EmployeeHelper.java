// Stand-in for the payroll library's employee helper: the employee (hrpi_employee) of a user.
package kd.swc.hsbp.business.employee;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;
import java.util.Date;

public final class EmployeeHelper {
    private EmployeeHelper() {
    }

    /** The id of the employee whose user is this one, or null. */
    public static Long getEmployeeIdByUserId(Long userId) {
        List<DynamicObject> rows = Store.load("hrpi_employee", new QFilter("user", "=", userId));
        return rows.isEmpty() ? null : rows.get(0).getLong("id");
    }

    /** Employee id to the id of the user the employee logs in as; employees without one are left out. */
    public static java.util.Map<Long, Long> getUserIdMapByEmployeeIds(List<Long> employeeIds) {
        java.util.Map<Long, Long> map = new java.util.HashMap<>();
        for (DynamicObject row : Store.load("hrpi_employee", new QFilter("id", "in", employeeIds))) {
            if (row.getLong("user") != 0L) {
                map.put(row.getLong("id"), row.getLong("user"));
            }
        }
        return map;
    }
    /** Position records that are in force (business status "1") and not deleted. */
    public static QFilter getEmpposValidateFilter() {
        return new QFilter("businessstatus", "=", "1").and(new QFilter("isdeleted", "=", Boolean.FALSE));
    }
}
