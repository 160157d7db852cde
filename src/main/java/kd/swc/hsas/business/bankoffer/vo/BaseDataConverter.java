// Product helper: converts loosely typed values (custom params, cache text) to a wanted type.
package kd.swc.hsas.business.bankoffer.vo;

import java.math.BigDecimal;

public final class BaseDataConverter {

    private BaseDataConverter() {
    }

    /**
     * Converts a value to the given type; null and blank text give null.
     * Numbers and numeric text become Long, Integer, BigDecimal or String as asked.
     */
    @SuppressWarnings("unchecked")
    public static <T> T convert(Object value, Class<T> type) {
        if (value == null || (value instanceof String && ((String) value).trim().isEmpty())) {
            return null;
        }
        if (type.isInstance(value)) {
            return (T) value;
        }
        String text = String.valueOf(value).trim();
        if (type == Long.class) {
            return (T) (value instanceof Number ? Long.valueOf(((Number) value).longValue()) : Long.valueOf(text));
        }
        if (type == Integer.class) {
            return (T) (value instanceof Number ? Integer.valueOf(((Number) value).intValue()) : Integer.valueOf(text));
        }
        if (type == BigDecimal.class) {
            return (T) new BigDecimal(text);
        }
        if (type == Boolean.class) {
            return (T) Boolean.valueOf(text);
        }
        if (type == String.class) {
            return (T) text;
        }
        throw new IllegalArgumentException("cannot convert " + value + " to " + type.getName());
    }
}
