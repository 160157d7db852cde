// Stand-in for the platform's number display: decimals and the currency sign shown.
package kd.bos.entity.datamodel;

/**
 * Precision starts at 2; toString appends the sign only when it is shown and not null, giving "2"
 * otherwise.
 */
public class NumberPrecision {
    private int precision = 2;
    private String sign;
    private boolean showSign;

    public int getPrecision() {
        return precision;
    }

    public void setPrecision(int precision) {
        this.precision = precision;
    }

    public String getSign() {
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    public boolean isShowSign() {
        return showSign;
    }

    public void setShowSign(boolean showSign) {
        this.showSign = showSign;
    }

    @Override
    public String toString() {
        return precision + (showSign && sign != null ? sign : "");
    }
}
