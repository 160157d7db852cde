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
        return isEnableNull() ? null : java.math.BigDecimal.ZERO;
    }

    protected int precision;
    protected int scale;
    protected boolean zeroShow;
    protected boolean enableNull;
    protected kd.bos.entity.SummaryToField summaryToField;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public int getScale() {
        return scale;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public boolean isZeroShow() {
        return zeroShow;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isEnableNull() {
        return enableNull;
    }

    public void setEnableNull(boolean enableNull) {
        this.enableNull = enableNull;
    }

    /** How the list sums this field. */
    public kd.bos.entity.SummaryToField getSummaryToField() {
        return summaryToField;
    }

    public void setSummaryToField(kd.bos.entity.SummaryToField summaryToField) {
        this.summaryToField = summaryToField;
    }
}
