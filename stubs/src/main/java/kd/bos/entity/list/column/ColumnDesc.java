// Stand-in for the platform's list column description: the field a cell shows.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    private final String fieldKey;

    public ColumnDesc(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    public String getKey() {
        return fieldKey;
    }
}
