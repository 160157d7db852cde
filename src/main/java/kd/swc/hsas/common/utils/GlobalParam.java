// Product utility: per-thread parameters shared by plug-ins within one request.
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    public static void set(String key, Object value) {
        PARAMS.get().put(key, value);
    }

    public static Object get(String key) {
        return PARAMS.get().get(key);
    }

    public static void remove(String key) {
        PARAMS.get().remove(key);
    }

    /** Drops every parameter of the current thread. */
    public static void remove() {
        PARAMS.remove();
    }
}
