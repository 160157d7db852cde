// Stand-in for the platform's amount field property.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
    public AmountProp() {
        propertyType = java.math.BigDecimal.class;
    }

    public AmountProp(String name) {
        this();
        this.name = name;
    }

    @Override
    public Object getDefaultValue() {
        return java.math.BigDecimal.ZERO;
    }
}
