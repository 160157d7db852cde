// Stand-in for the payroll library's per-thread parameters, which an import clears before it starts.
package kd.swc.hsbp.common.util;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {
    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void put(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void remove() {
        PARAMS.remove();
    }
    public static void set(String key, Object value) {
        put(key, value);
    }

    public static void remove(String key) {
        PARAMS.get().remove(key);
    }
}
