/*
 * Helper of payroll scenes: the calculation styles (hsas_salarycalcstyle) that a scene's rules may
 * still use.
 */
package kd.swc.hsas.business.payrollscene.helper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SWCPayRollSceneHelper {
    private SWCPayRollSceneHelper() {
    }

    /** Ids of the calculation styles that meet the filter, or null when none does. */
    public static Object[] getValidCalSalaryStyleIdArr(QFilter filter) {
        DynamicObjectCollection styles = new SWCDataServiceHelper("hsas_salarycalcstyle")
            .queryOriginalCollection("id", new QFilter[] {filter});
        return styles.isEmpty() ? null : styles.stream().map(s -> s.getLong("id")).toArray();
    }
}
