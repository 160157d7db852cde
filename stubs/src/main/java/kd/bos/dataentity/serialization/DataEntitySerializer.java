// Stand-in for the platform's entity serializer: JSON through the served fastjson.
package kd.bos.dataentity.serialization;

import com.alibaba.fastjson.JSON;

public final class DataEntitySerializer {
    private DataEntitySerializer() {
    }

    public static String serializerToString(Object value, DataEntitySerializerOption option) {
        return JSON.toJSONString(value);
    }

    public static Object deSerializerFromString(String text, Class<?> type) {
        return JSON.parseObject(text, type);
    }
}
