// Stand-in for the platform's list field: the key of a list column.
package kd.bos.entity.datamodel;

public class ListField {
    private final String listFieldKey;

    public ListField(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }
}
