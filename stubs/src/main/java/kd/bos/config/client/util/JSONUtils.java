// Stand-in for the platform's JSON helpers: the served fastjson under this name, as kd.bos.util's
// JSON helpers do it.
package kd.bos.config.client.util;

import java.io.IOException;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return kd.bos.util.JSONUtils.cast(json, type);
    }

    public static String toString(Object value) throws IOException {
        return kd.bos.util.JSONUtils.toString(value);
    }
}
