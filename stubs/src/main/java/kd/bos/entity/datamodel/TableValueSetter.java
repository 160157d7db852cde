// Stand-in for the platform's batch of entry rows: field names and row values, in column order,
// that a data model creates in one call. A field may be added with its values for each row.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {
    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public TableValueSetter(String... fields) {
        this.fields.addAll(Arrays.asList(fields));
    }

    /** Adds a column; its values, if given, go to rows 0, 1, ... in order. */
    public TableValueSetter addField(String field, Object... values) {
        fields.add(field);
        int col = fields.size() - 1;
        for (int i = 0; i < values.length; i++) {
            while (rows.size() <= i) {
                rows.add(new ArrayList<>());
            }
            List<Object> row = rows.get(i);
            while (row.size() <= col) {
                row.add(null);
            }
            row.set(col, values[i]);
        }
        return this;
    }

    public TableValueSetter addRow(Object... values) {
        rows.add(new ArrayList<>(Arrays.asList(values)));
        return this;
    }

    /** Sets one cell (the row given first), adding the field and rows up to it as needed. */
    public void set(String field, Object value, int... rowIndexes) {
        int rowIndex = rowIndexes.length == 0 ? 0 : rowIndexes[0];
        int col = fields.indexOf(field);
        if (col < 0) {
            fields.add(field);
            col = fields.size() - 1;
        }
        while (rows.size() <= rowIndex) {
            rows.add(new ArrayList<>());
        }
        List<Object> row = rows.get(rowIndex);
        while (row.size() <= col) {
            row.add(null);
        }
        row.set(col, value);
    }

    public List<Object[]> getRows() {
        List<Object[]> all = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            all.add(getRow(i));
        }
        return all;
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object[] getRow(int index) {
        List<Object> row = new ArrayList<>(rows.get(index));
        while (row.size() < fields.size()) {
            row.add(null);
        }
        return row.toArray();
    }

    public Object getValue(String field, int index) {
        int col = fields.indexOf(field);
        return col < 0 ? null : getRow(index)[col];
    }
}
