// One overview figure of a salary approval bill: its position, the template overview row it
// comes from, its name, the computed value and the currency the value is in.
package kd.swc.hsas.common.dto;

import java.io.Serializable;
import java.math.BigDecimal;

public class ApproveBillOverViewDTO implements Serializable {
    /**
     * A fixed serial version keeps serialized instances readable while the fields stay the same.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Position of the figure among the bill's overview figures.
     */
    private int index;
    private Long tplOverViewId;
    private String name;
    /**
     * Stays null on an instance made by the no-argument constructor until it is set.
     */
    private BigDecimal overViewValue;
    private Long currencyId;

    public ApproveBillOverViewDTO() {
    }

    /**
     * Stores the values as given, without checks; a null value or currency id is kept as null.
     */
    public ApproveBillOverViewDTO(int index, Long tplOverViewId, String name, BigDecimal overViewValue, Long currencyId) {
        this.index = index;
        this.tplOverViewId = tplOverViewId;
        this.name = name;
        this.overViewValue = overViewValue;
        this.currencyId = currencyId;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public Long getTplOverViewId() {
        return tplOverViewId;
    }

    public void setTplOverViewId(Long tplOverViewId) {
        this.tplOverViewId = tplOverViewId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BigDecimal getOverViewValue() {
        return overViewValue;
    }

    public void setOverViewValue(BigDecimal overViewValue) {
        this.overViewValue = overViewValue;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }
}
