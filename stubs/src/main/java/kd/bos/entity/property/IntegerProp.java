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
}
