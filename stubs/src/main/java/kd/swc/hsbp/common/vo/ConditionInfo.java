// Stand-in for the payroll library's rule condition: a parameter field, an operator and the value
// it is compared with (ids joined with "," for base data).
package kd.swc.hsbp.common.vo;

public class ConditionInfo {
    private String param;
    private String paramType;
    private String operator;
    private String value;
    private String valueText;

    public String getParam() {
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    public String getParamType() {
        return paramType;
    }

    public void setParamType(String paramType) {
        this.paramType = paramType;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getValueText() {
        return valueText;
    }

    public void setValueText(String valueText) {
        this.valueText = valueText;
    }
}
