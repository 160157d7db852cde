// Stand-in for the platform's description of a list's operation column: its cells hold operation items.
package kd.bos.list.column;

public class ListOperationColumnDesc extends kd.bos.entity.list.column.ColumnDesc {
    public ListOperationColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
