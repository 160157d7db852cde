// Stand-in for the platform's data set row: values by column name.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String column) {
        return values.get(column.toLowerCase());
    }

    public String getString(String column) {
        Object v = get(column);
        return v == null ? null : v.toString();
    }

    public Long getLong(String column) {
        Object v = get(column);
        return v == null ? null : new BigDecimal(v.toString()).longValue();
    }

    public BigDecimal getBigDecimal(String column) {
        Object v = get(column);
        return v == null ? null : new BigDecimal(v.toString());
    }
}
