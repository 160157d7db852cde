// Stand-in for the platform's list summary: one field's total and how it is shown.
package kd.bos.entity.list;

import java.math.BigDecimal;

import kd.bos.entity.datamodel.NumberPrecision;

public class SummaryResult {
    private String fieldName;
    private BigDecimal sumValue;
    private NumberPrecision numberPrecision = new NumberPrecision();

    public SummaryResult() {
    }

    public SummaryResult(String fieldName, BigDecimal sumValue) {
        this.fieldName = fieldName;
        this.sumValue = sumValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public BigDecimal getSumValue() {
        return sumValue;
    }

    public void setSumValue(BigDecimal sumValue) {
        this.sumValue = sumValue;
    }

    public NumberPrecision getNumberPrecision() {
        return numberPrecision;
    }

    public void setNumberPrecision(NumberPrecision numberPrecision) {
        this.numberPrecision = numberPrecision;
    }

    @Override
    public String toString() {
        return fieldName + "=" + sumValue + (numberPrecision.isShowSign() ? numberPrecision.getSign() : "");
    }
}
