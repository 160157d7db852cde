// Stand-in for the platform's list field: a field the list query selects, with its summary type.
package kd.bos.entity.datamodel;

public class ListField {
    private String key;
    private String listFieldKey;
    private int summary;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    /** 0 for none, 1 for a sum. */
    public int getSummary() {
        return summary;
    }

    public void setSummary(int summary) {
        this.summary = summary;
    }
    public ListField() {
    }

    public ListField(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }
    /** The field the list column shows. */
    public String getFieldName() {
        return listFieldKey != null ? listFieldKey : key;
    }
}
