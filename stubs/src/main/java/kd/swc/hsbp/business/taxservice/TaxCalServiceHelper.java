// Stand-in for the payroll library's tax calculation service: whether a task calculates tax, read
// from its calculation rule version in the store.
package kd.swc.hsbp.business.taxservice;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public final class TaxCalServiceHelper {
    private TaxCalServiceHelper() {
    }

    public static Boolean getTaxCalEnableStatusByTaskId(Long calTaskId) {
        DynamicObject task = calTaskId == null ? null : Store.find("hsas_calpayrolltask", calTaskId);
        return task != null && task.getBoolean("calrulev.opentaxcal");
    }
}
