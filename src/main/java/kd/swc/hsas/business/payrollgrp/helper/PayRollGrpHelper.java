/*
 * Helper of payroll group pages: reads the payroll scenes (hsas_payrollscene) a group may use.
 */
package kd.swc.hsas.business.payrollgrp.helper;

import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class PayRollGrpHelper {
    private PayRollGrpHelper() {
    }

    /** The ids of the payroll scenes that pass the filter. */
    public static Object[] queryPayRollSceneList(QFilter filter) {
        return new SWCDataServiceHelper("hsas_payrollscene").queryOriginalCollection("id", new QFilter[] {filter})
            .stream().map(row -> (Object) row.getLong("id")).toArray();
    }
}
