/*
 * A salary item's result: its data source, the difference to the previous result, the value
 * before rounding, the currency, the proration proportion and, for a prorated item, the result of
 * each segment as children.
 */
package kd.swc.hsas.common.dto.calitem;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class StItemResultDTO extends BaseItemResultDTO {
    private static final long serialVersionUID = 1L;
    private String dataSource;
    private BigDecimal diffValue;
    private BigDecimal calValue;
    private Long currencyId;
    private BigDecimal proportion;
    private final List<StItemResultDTO> childItemResultList = new ArrayList<>();

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public BigDecimal getDiffValue() {
        return diffValue;
    }

    public void setDiffValue(BigDecimal diffValue) {
        this.diffValue = diffValue;
    }

    public BigDecimal getCalValue() {
        return calValue;
    }

    public void setCalValue(BigDecimal calValue) {
        this.calValue = calValue;
    }

    public Long getCurrencyId() {
        return currencyId;
    }

    public void setCurrencyId(Long currencyId) {
        this.currencyId = currencyId;
    }

    public BigDecimal getProportion() {
        return proportion;
    }

    public void setProportion(BigDecimal proportion) {
        this.proportion = proportion;
    }

    public List<StItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }
}
