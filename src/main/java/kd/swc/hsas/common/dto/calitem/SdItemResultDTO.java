/*
 * A fixed pay standard item's result: the adjustment property, the original value with its
 * frequency and currency, the calculated value in the calculation currency and, for a prorated
 * item, each segment as children.
 */
package kd.swc.hsas.common.dto.calitem;

import java.util.ArrayList;
import java.util.List;

public class SdItemResultDTO extends BaseItemResultDTO {
    private static final long serialVersionUID = 1L;
    private Long propertyId;
    private Long orgFrequencyId;
    private Long orgCurrencyId;
    private String orgItemResult;
    private Long calCurrencyId;
    private final List<SdItemResultDTO> childItemResultList = new ArrayList<>();

    public Long getPropertyId() {
        return propertyId;
    }

    public void setPropertyId(Long propertyId) {
        this.propertyId = propertyId;
    }

    public Long getOrgFrequencyId() {
        return orgFrequencyId;
    }

    public void setOrgFrequencyId(Long orgFrequencyId) {
        this.orgFrequencyId = orgFrequencyId;
    }

    public Long getOrgCurrencyId() {
        return orgCurrencyId;
    }

    public void setOrgCurrencyId(Long orgCurrencyId) {
        this.orgCurrencyId = orgCurrencyId;
    }

    public String getOrgItemResult() {
        return orgItemResult;
    }

    public void setOrgItemResult(String orgItemResult) {
        this.orgItemResult = orgItemResult;
    }

    public Long getCalCurrencyId() {
        return calCurrencyId;
    }

    public void setCalCurrencyId(Long calCurrencyId) {
        this.calCurrencyId = calCurrencyId;
    }

    public List<SdItemResultDTO> getChildItemResultList() {
        return childItemResultList;
    }
}
