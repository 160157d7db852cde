// Stand-in for the platform's list column configuration contract.
package kd.bos.list;

public interface IListColumnConfig {
    String getListFieldKey();
}
