// Stand-in for the platform's batch of entry rows: field names and row values, in column order,
// that a data model creates in one call.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<Object[]> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    public void addField(String field, Object... values) {
        fields.add(field);
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(values);
        return this;
    }

    public List<String> getFields() {
        return fields;
    }

    public List<Object[]> getRows() {
        return rows;
    }

    public int getCount() {
        return rows.size();
    }

    /** Sets one field of a row (the last row when no index is given), adding the field when new. */
    public void set(String field, Object value, int... rowIndex) {
        int f = fields.indexOf(field);
        if (f < 0) {
            fields.add(field);
            f = fields.size() - 1;
        }
        int r = rowIndex.length > 0 ? rowIndex[0] : rows.size() - 1;
        while (rows.size() <= r) {
            rows.add(new Object[0]);
        }
        Object[] row = rows.get(r);
        if (row.length <= f) {
            row = Arrays.copyOf(row, fields.size());
            rows.set(r, row);
        }
        row[f] = value;
    }
}
