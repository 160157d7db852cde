// Stand-in for the platform's base list column description.
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    public abstract String getFieldKey();
}
