// Stand-in for the platform's system parameter service: custom parameters are the rows of the
// store entity bos_customparam (number, value).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.CustomParam;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class SystemParamServiceHelper {
    private SystemParamServiceHelper() {
    }

    /** The values of the asked keys that are set; unset keys are absent. */
    public static Map<String, String> loadCustomParameterFromCache(CustomParam customParam) {
        Map<String, String> values = new HashMap<>(8);
        for (DynamicObject row : Store.load("bos_customparam",
            new QFilter("number", "in", new java.util.ArrayList<>(customParam.getSearchKeySet())))) {
            values.put(row.getString("number"), row.getString("value"));
        }
        return values;
    }
    /**
     * The parameters of an app for an org: the store's bos_appparam rows (appid, org, key, value);
     * null when the app has none set.
     */
    public static Map<String, Object> loadAppParameterFromCache(kd.bos.entity.param.AppParam appParam) {
        Map<String, Object> values = new HashMap<>(8);
        for (DynamicObject row : Store.load("bos_appparam", new QFilter("appid", "=", appParam.getAppId()))) {
            if (row.getLong("org") == 0L || row.getLong("org") == appParam.getOrgId()) {
                Object v = row.get("value");
                values.put(row.getString("key"), "true".equals(v) || "false".equals(v) ? Boolean.valueOf(v.toString()) : v);
            }
        }
        return values.isEmpty() ? null : values;
    }
}
