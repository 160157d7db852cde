/*
 * Per-thread holder of calculation parameters shared by the business data pages of one request.
 * The pages clear it with remove() when they are destroyed, so no value leaks into the next
 * request served by the same thread.
 */
package kd.swc.hsas.common.utils;

import java.util.HashMap;
import java.util.Map;

public final class GlobalParam {

    private static final ThreadLocal<Map<String, Object>> PARAMS = ThreadLocal.withInitial(HashMap::new);

    private GlobalParam() {
    }

    /**
     * Drops every parameter held for the current thread.
     */
    public static void remove() {
        PARAMS.remove();
    }
}
