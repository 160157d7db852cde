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
        return isEnableNull() ? null : java.math.BigDecimal.ZERO;
    }

    private boolean sysField;
    private String controlPropName;

    public boolean isSysField() {
        return sysField;
    }

    public void setSysField(boolean sysField) {
        this.sysField = sysField;
    }

    /** The currency property whose currency formats this amount. */
    public String getControlPropName() {
        return controlPropName;
    }

    public void setControlPropName(String controlPropName) {
        this.controlPropName = controlPropName;
    }
}
