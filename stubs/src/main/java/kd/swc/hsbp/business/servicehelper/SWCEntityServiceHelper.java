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
    /** Every field of an entity as a select list. */
    public static String getSelectProperties(String entity) {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (kd.bos.dataentity.metadata.IDataEntityProperty p : kd.bos.host.Store.type(entity).getProperties()) {
            names.add(p.getName());
        }
        return String.join(",", names);
    }
}
