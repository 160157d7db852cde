// Stand-in for the platform's description of a list column whose text a plug-in computes for each row.
package kd.bos.entity.list.column;

public class DynamicTextColumnDesc extends ColumnDesc {
    public DynamicTextColumnDesc(String fieldKey) {
        super(fieldKey);
    }
}
