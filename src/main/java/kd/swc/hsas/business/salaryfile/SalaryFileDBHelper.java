// Product helper: finds the sub-table records (pay setting, on-hold, item groups, pay-time records) of one salary file.
package kd.swc.hsas.business.salaryfile;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public final class SalaryFileDBHelper {

    /** Sub-table entities that hang off a salary file through their "salaryfile" field. */
    private static final String[] RELATED_ENTITIES = {"hsas_paysetting", "hsas_onholdfile", "hsas_itemgrpcfg",
        "hsas_caltimerecord"};

    private static final SalaryFileDBHelper INSTANCE = new SalaryFileDBHelper();

    private SalaryFileDBHelper() {
    }

    public static SalaryFileDBHelper getInstance() {
        return INSTANCE;
    }

    /** Entity number to the id of that entity's record for the salary file; entities without one are left out. */
    public Map<String, Long> queryAllSalaryFileRelatedPkId(Long salaryFileId) {
        Map<String, Long> result = new HashMap<>(8);
        for (String entity : RELATED_ENTITIES) {
            DynamicObject row = new SWCDataServiceHelper(entity).queryOne("id",
                new QFilter[] {new QFilter("salaryfile.id", "=", salaryFileId)});
            if (row != null) {
                result.put(entity, row.getLong("id"));
            }
        }
        return result;
    }
}
