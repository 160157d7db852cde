// Stand-in for the platform's value converter: turns numbers and numeric text into the asked type.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;

public final class ObjectConverter {
    private ObjectConverter() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type, boolean nullable) {
        return (T) convertValue(value, type, nullable);
    }

    private static Object convertValue(Object value, Class<?> type, boolean nullable) {
        if (value == null || (value instanceof String && ((String) value).isEmpty())) {
            return nullable ? null : type == Long.class ? Long.valueOf(0L) : type == Integer.class ? Integer.valueOf(0) : null;
        }
        if (type.isInstance(value)) {
            return value;
        }
        String text = value.toString();
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(text);
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue() : Integer.valueOf(text);
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(text);
        }
        if (type == String.class) {
            return text;
        }
        return value;
    }
}
