// Stand-in for the platform's filter scheme column of a list's filter panel: a field and its choices.
package kd.bos.filter;

public class SchemeFilterColumn extends FilterColumn {
    private java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();

    public SchemeFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }

    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }

    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> comboItems) {
        this.comboItems = comboItems;
    }
}
