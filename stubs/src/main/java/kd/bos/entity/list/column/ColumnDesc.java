// Stand-in for the platform's list column description: the field key of one list column.
package kd.bos.entity.list.column;

public class ColumnDesc extends AbstractColumnDesc {
    public ColumnDesc(String fieldKey) {
        super(fieldKey);
    }

    public String getKey() {
        return getFieldKey();
    }
}
