// Stand-in for the platform's boolean field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
    public BooleanProp() {
        propertyType = Boolean.class;
    }

    public BooleanProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return Boolean.FALSE;
    }
}
