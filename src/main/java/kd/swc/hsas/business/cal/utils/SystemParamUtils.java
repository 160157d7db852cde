/*
 * Reads payroll system parameters, which are custom platform parameters keyed by name.
 */
package kd.swc.hsas.business.cal.utils;

import java.util.Map;

import kd.bos.entity.param.CustomParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public final class SystemParamUtils {
    private SystemParamUtils() {
    }

    /**
     * The parameter as a boolean ("true"/"1" is true, anything else false), or defaultValue when
     * the parameter is not set.
     */
    public static boolean getBooleanSysTemParamValue(String key, boolean defaultValue) {
        CustomParam customParam = new CustomParam();
        customParam.getSearchKeySet().add(key);
        Map<String, String> params = SystemParamServiceHelper.loadCustomParameterFromCache(customParam);
        String value = params == null ? null : params.get(key);
        if (value == null || value.trim().isEmpty()) {
            return defaultValue;
        }
        return "true".equalsIgnoreCase(value.trim()) || "1".equals(value.trim());
    }
}
