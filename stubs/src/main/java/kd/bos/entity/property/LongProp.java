// Stand-in for the platform's long field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
    public LongProp() {
        propertyType = Long.class;
    }

    public LongProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return 0L;
    }
}
