// Stand-in for the HR library's base data settings: whether a base data entity goes through an
// audit step, read from the stored setting rows (hbp_basedataconfig: entitynumber, isaudit); an
// entity without a setting is audited.
package kd.hr.hbp.business.util;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRBaseDataConfigUtil {
    private HRBaseDataConfigUtil() {
    }

    public static boolean getAudit(String entityNumber) {
        List<DynamicObject> rows = Store.load("hbp_basedataconfig", new QFilter("entitynumber", "=", entityNumber));
        return rows.isEmpty() || rows.get(0).getBoolean("isaudit");
    }
}
