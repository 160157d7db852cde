// Stand-in for the platform's JSON helpers (kd.bos.util): the served fastjson under this name.
package kd.bos.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;

public final class JSONUtils {
    private JSONUtils() {
    }

    public static <T> T cast(String json, Class<T> type) throws IOException {
        return json == null ? null : JSON.parseObject(json, type);
    }

    public static String toString(Object value) throws IOException {
        return JSON.toJSONString(value);
    }
}
