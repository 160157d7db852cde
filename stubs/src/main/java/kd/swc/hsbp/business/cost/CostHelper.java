// Stand-in for the payroll library's cost helper: cost integration is on when the system
// parameter "enablecost" (a bos_customparam row) is "true".
package kd.swc.hsbp.business.cost;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class CostHelper {
    private CostHelper() {
    }

    public static boolean isEnableCost() {
        for (DynamicObject row : Store.load("bos_customparam", new QFilter("number", "=", "enablecost"))) {
            return "true".equals(row.getString("value"));
        }
        return false;
    }
}
