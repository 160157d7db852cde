// Stand-in for the platform's decimal field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    public DecimalProp() {
        propertyType = java.math.BigDecimal.class;
    }

    public DecimalProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
