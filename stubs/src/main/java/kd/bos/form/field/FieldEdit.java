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

    /** The property of the field this control edits. */
    public kd.bos.dataentity.metadata.IDataEntityProperty getProperty() {
        kd.bos.dataentity.metadata.IDataEntityProperty p = getModel() == null ? null : getModel().getProperty(key);
        return p != null ? p : new kd.bos.entity.property.TextProp(key);
    }
    /** Enables or disables this field in one row of its entry grid. */
    public void setEnable(String type, boolean enable, int rowIndex) {
        view.setEnable(enable, rowIndex, key);
    }
}
