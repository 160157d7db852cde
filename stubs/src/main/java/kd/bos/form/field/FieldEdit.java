// Stand-in for the platform's field editor control.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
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
    /** Puts the cursor in the field. */
    public void setFocus(boolean focus) {
        log("focus " + focus);
    }

    /** Enables or disables this field in one row of its entry grid. */
    public void setEnable(String type, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, key);
    }
    /** The property of the field in the page's data. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        return getModel() == null ? null : getModel().getDataEntityType().findProperty(key);
    }

    private String entryKey;
    private String entryControlKey;
    private kd.bos.entity.datamodel.IDataModel fieldModel;

    public void setFieldKey(String fieldKey) {
        if (key == null) {
            key = fieldKey;
        }
    }

    public void setEntryKey(String entryKey) {
        this.entryKey = entryKey;
    }

    public String getEntryKey() {
        return entryKey;
    }

    public void setEntryControlKey(String entryControlKey) {
        this.entryControlKey = entryControlKey;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.fieldModel = model;
    }

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return fieldModel != null ? fieldModel : super.getModel();
    }
}
