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

    protected boolean flatField;
    protected kd.bos.entity.datamodel.IDataModel fieldModel;

    /** A field edit built at run time: a header field of the page's data. */
    public void setFlatField(boolean flatField) {
        this.flatField = flatField;
    }

    /** The field of the page's data that this edit shows; its key is the field key. */
    public void setFieldKey(String fieldKey) {
        this.key = fieldKey;
    }

    public void setModel(kd.bos.entity.datamodel.IDataModel model) {
        this.fieldModel = model;
    }

    @Override
    public kd.bos.entity.datamodel.IDataModel getModel() {
        return fieldModel != null ? fieldModel : super.getModel();
    }
}
