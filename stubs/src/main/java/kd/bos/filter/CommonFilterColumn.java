// Stand-in for the platform's common filter panel column.
package kd.bos.filter;

/**
 * Holds a filter column's caption, choices and flags; multi, mustInput and custom can be set but
 * not read here.
 */
public class CommonFilterColumn extends FilterColumn {
    public CommonFilterColumn(String fieldName, Object defaultValue) {
        super(fieldName, defaultValue);
    }
    private kd.bos.dataentity.entity.LocaleString caption;
    private java.util.List<kd.bos.form.field.ComboItem> comboItems = new java.util.ArrayList<>();
    private boolean multi;
    private boolean mustInput;
    private boolean custom;

    public CommonFilterColumn() {
    }

    public void setCaption(kd.bos.dataentity.entity.LocaleString caption) {
        this.caption = caption;
    }

    public kd.bos.dataentity.entity.LocaleString getCaption() {
        return caption;
    }

    /** The choices the column offers. */
    public void setComboItems(java.util.List<kd.bos.form.field.ComboItem> comboItems) {
        this.comboItems = comboItems;
    }

    public java.util.List<kd.bos.form.field.ComboItem> getComboItems() {
        return comboItems;
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }
}
