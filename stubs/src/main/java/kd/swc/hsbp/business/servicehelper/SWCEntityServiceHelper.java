// Stand-in for the payroll library's entity helper: copies the values of one data entity into another.
package kd.swc.hsbp.business.servicehelper;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public final class SWCEntityServiceHelper {
    private SWCEntityServiceHelper() {
    }

    /** Copies every value of src into dest, except the ignored fields; with onlyFields, only those. */
    public static void transferDynamicObject(DynamicObject src, DynamicObject dest, Set<String> ignoreFields,
        Set<String> onlyFields) {
        for (Map.Entry<String, Object> e : src.hostValues().entrySet()) {
            String key = e.getKey();
            if ((ignoreFields != null && ignoreFields.contains(key)) || (onlyFields != null && !onlyFields.contains(key))) {
                continue;
            }
            dest.set(key, e.getValue());
        }
    }
}
