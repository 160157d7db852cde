// Stand-in for the payroll library's parameter service: a parameter group is the JSON object in
// the "value" of the store entity hsbp_salaryparam row numbered as the group.
package kd.swc.hsbp.business.servicehelper;

import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SWCSalaryParameterServiceHelper {
    private SWCSalaryParameterServiceHelper() {
    }

    /** The parameters of a group, or null when the group is not set. */
    public static Map<String, Object> getSalaryParam(String group) {
        List<DynamicObject> rows = Store.load("hsbp_salaryparam", new QFilter("number", "=", group));
        if (rows.isEmpty() || rows.get(0).getString("value") == null) {
            return null;
        }
        return JSON.parseObject(rows.get(0).getString("value"));
    }

    /** One parameter of a group, or null when the group or the parameter is not set. */
    public static Object getSalaryParam(String group, String key) {
        Map<String, Object> params = getSalaryParam(group);
        return params == null ? null : params.get(key);
    }

    /** Whether salary items may share a name (group "salaryitemparam", parameter "allowduplicatename"). */
    public static boolean isAllowSalaryItemDuplicateName() {
        return Boolean.TRUE.equals(getSalaryParam("salaryitemparam", "allowduplicatename"));
    }

    /** The parameters of the hsbp_salaryparam row with this id, or null when it is not set. */
    public static Map<String, Object> getSalaryParam(long paramId) {
        DynamicObject row = Store.find("hsbp_salaryparam", paramId);
        if (row == null || row.getString("value") == null) {
            return null;
        }
        return JSON.parseObject(row.getString("value"));
    }
}
