// Stand-in for the payroll library's employee helper: the condition of position records still valid.
package kd.swc.hsbp.business.employee;

import kd.bos.orm.query.QFilter;

public final class EmployeeHelper {
    private EmployeeHelper() {
    }

    /** Position records that are in force (business status "1") and not deleted. */
    public static QFilter getEmpposValidateFilter() {
        return new QFilter("businessstatus", "=", "1").and(new QFilter("isdeleted", "=", Boolean.FALSE));
    }
}
