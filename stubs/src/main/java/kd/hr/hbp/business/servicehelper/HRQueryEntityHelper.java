// Stand-in for the HR library's query entity helper: the ids of a query entity's rows that pass
// the filters.
package kd.hr.hbp.business.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.QueryEntityType;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class HRQueryEntityHelper {
    private static final HRQueryEntityHelper INSTANCE = new HRQueryEntityHelper();

    private HRQueryEntityHelper() {
    }

    public static HRQueryEntityHelper getInstance() {
        return INSTANCE;
    }

    public List<Object> queryAllPkByKSql(QueryEntityType type, QFilter[] filters, String orderBy) {
        List<Object> ids = new ArrayList<>();
        for (DynamicObject row : Store.load(type.getName(), filters)) {
            ids.add(row.getPkValue());
        }
        return ids;
    }
}
