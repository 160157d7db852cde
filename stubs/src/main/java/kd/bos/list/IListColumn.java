// Stand-in for the platform's list column contract.
package kd.bos.list;

public interface IListColumn extends IListColumnConfig {
    String getListFieldKey();

    void setListFieldKey(String key);

    boolean isFixed();

    void setFixed(boolean fixed);

    String getKey();

    void setKey(String key);

    String getFieldName();

    void setFieldName(String fieldName);

    /** 1 shows the column, 0 hides it. */
    void setVisible(int visible);

    void setForeColor(String foreColor);

    /** The column's position in the list. */
    default void setSeq(int seq) {
    }
}
