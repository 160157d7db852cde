// Stand-in for the platform's list column contract.
package kd.bos.list;

public interface IListColumn extends IListColumnConfig {
    String getListFieldKey();

    void setListFieldKey(String key);

    boolean isFixed();

    void setFixed(boolean fixed);

    String getKey();

    void setKey(String key);
}
