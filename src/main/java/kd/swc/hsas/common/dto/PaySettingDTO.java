// Product DTO: one pay-setting row as carried between forms as JSON.
package kd.swc.hsas.common.dto;

import java.math.BigDecimal;
import java.util.Map;

/**
 * A plain mutable bean: the implicit no-argument constructor and one getter and setter per field
 * let a JSON mapper build it by property name, and no setter checks its value, so every field
 * stays null until set.
 */
public class PaySettingDTO {

    /**
     * The two text fields are independent of salaryItemId, and setting one never updates the
     * others, so keeping them in step is left to the caller.
     */
    private String salaryName;
    private String salaryItem;
    private Long salaryItemId;
    private Long payCurrencyId;
    private String paymentWay;
    /**
     * payScale and payAmount are separate BigDecimal values; this class fixes no scale or range
     * and lets both be set at once.
     */
    private BigDecimal payScale;
    private BigDecimal payAmount;
    private Long paySubjectId;
    private Long payType;
    private Long perBankCardId;
    /**
     * The setter keeps the caller's map itself and the getter hands that same map back, so changes
     * made through either reference show in this row.
     */
    private Map<String, Object> extFields;

    public String getSalaryName() { return salaryName; }
    public void setSalaryName(String salaryName) { this.salaryName = salaryName; }
    public String getSalaryItem() { return salaryItem; }
    public void setSalaryItem(String salaryItem) { this.salaryItem = salaryItem; }
    public Long getSalaryItemId() { return salaryItemId; }
    public void setSalaryItemId(Long salaryItemId) { this.salaryItemId = salaryItemId; }
    public Long getPayCurrencyId() { return payCurrencyId; }
    public void setPayCurrencyId(Long payCurrencyId) { this.payCurrencyId = payCurrencyId; }
    public String getPaymentWay() { return paymentWay; }
    public void setPaymentWay(String paymentWay) { this.paymentWay = paymentWay; }
    public BigDecimal getPayScale() { return payScale; }
    public void setPayScale(BigDecimal payScale) { this.payScale = payScale; }
    public BigDecimal getPayAmount() { return payAmount; }
    public void setPayAmount(BigDecimal payAmount) { this.payAmount = payAmount; }
    public Long getPaySubjectId() { return paySubjectId; }
    public void setPaySubjectId(Long paySubjectId) { this.paySubjectId = paySubjectId; }
    public Long getPayType() { return payType; }
    public void setPayType(Long payType) { this.payType = payType; }
    public Long getPerBankCardId() { return perBankCardId; }
    public void setPerBankCardId(Long perBankCardId) { this.perBankCardId = perBankCardId; }
    public Map<String, Object> getExtFields() { return extFields; }
    public void setExtFields(Map<String, Object> extFields) { this.extFields = extFields; }
}
