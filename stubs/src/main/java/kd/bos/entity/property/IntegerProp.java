// Stand-in for the platform's integer field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
    public IntegerProp() {
        propertyType = Integer.class;
    }

    public IntegerProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return 0;
    }

    private String controlPropName;
    private Object defValue;
    private int scale;

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }
}
