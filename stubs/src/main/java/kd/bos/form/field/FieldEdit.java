// Stand-in for the platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control implements kd.bos.form.TipsSupport {
    protected boolean mustInput;

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
        log("mustInput", mustInput);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public String getFieldKey() {
        return key;
    }

    /** Enables or disables this field in one row of its entry grid. */
    public void setEnable(String type, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, key);
    }

    private String entryKey;
    private kd.bos.entity.datamodel.IDataModel fieldModel;

    /** Shows a tip on the field. */
    @Override
    public void addTips(kd.bos.entity.Tips tips) {
        log("tips", tips.getContent() == null ? null : tips.getContent().getLocaleValue());
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    /** Binds the editor to a field of its entry; the key is the field's unless set apart. */
    public void setFieldKey(String fieldKey) {
        if (key == null) {
            key = fieldKey;
        }
    }

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return fieldModel != null ? fieldModel : super.getModel();
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.fieldModel = model;
    }

    /** Puts the cursor in the field. */
    public void setFocus(boolean focus) {
        log("focus " + focus);
    }

    /** The property of the field this control edits. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel() == null ? null : getModel().getProperty(key);
        return p != null ? p : new kd.bos.entity.property.TextProp(key);
    }

    private String entryControlKey;

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    protected boolean flatField;

    /** A field edit built at run time: a header field of the page's data. */
    public void setFlatField(boolean flatField) {
        this.flatField = flatField;
    }
}
