// Stand-in for the platform's number format field of a list: a decimal field and its format source.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FmtField {
    private final DynamicProperty property;
    private final String fieldKey;
    private String controlFieldKey;

    public FmtField(DynamicProperty property, String fieldKey, String controlFieldKey) {
        this.property = property;
        this.fieldKey = fieldKey;
        this.controlFieldKey = controlFieldKey;
    }

    public DynamicProperty getProperty() {
        return property;
    }

    public String getFieldKey() {
        return fieldKey;
    }

    public void setControlFieldKey(String controlFieldKey) {
        this.controlFieldKey = controlFieldKey;
    }

    @Override
    public String toString() {
        return fieldKey;
    }
}
