// Stand-in for the payroll library's JSON helper, on fastjson.
package kd.swc.hsbp.common.util;

import java.io.IOException;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;

public final class SWCJSONUtils {
    private SWCJSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        try {
            return JSON.toJSONString(value);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public static Object cast(String json, Class<?> type) throws IOException {
        try {
            return JSON.parseObject(json, type);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A JSON object's entries as a map in their order; an empty map for empty text. */
    public static java.util.Map<String, Object> jsonToMap(String json) {
        java.util.Map<String, Object> map = new java.util.LinkedHashMap<>();
        if (json != null && !json.isEmpty()) {
            map.putAll(JSON.parseObject(json, com.alibaba.fastjson.parser.Feature.OrderedField));
        }
        return map;
    }
}
