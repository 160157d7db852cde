// Product DTO: everything needed to rebuild one salary file's pay setting from its pay rule.
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.common.dto.PersonRangeDTO;

/**
 * The DTO carries one file's inputs from the service into UpdateCoverStrategy; the constructor
 * fixes the file, rule, cards and currency, while person range and salary items are set afterwards
 * and may stay null.
 */
public class UpdatePaySettingDTO {

    private final Boolean isSave;
    private final DynamicObject salaryFile;
    /**
     * This field is not final because the strategy writes the rebuilt setting back through
     * setPaySetting, and the service reads it from getPaySetting afterwards.
     */
    private DynamicObject paySetting;
    private final UpdatePaySettingEnum updateType;
    private final DynamicObject payRule;
    /**
     * The strategy uses only the first card, and only on rows whose pay type needs a card.
     */
    private final List<DynamicObject> perBankCardList;
    private final DynamicObject calCurrency;
    /**
     * A null range makes the strategy report an Error and build nothing.
     */
    private PersonRangeDTO personRange;
    /**
     * A null list turns off the check that skips rule items outside the payroll group.
     */
    private List<DynamicObject> salaryItem;

    public UpdatePaySettingDTO(Boolean isSave, DynamicObject salaryFile, DynamicObject paySetting,
        UpdatePaySettingEnum updateType, DynamicObject payRule, List<DynamicObject> perBankCardList,
        DynamicObject calCurrency) {
        this.isSave = isSave;
        this.salaryFile = salaryFile;
        this.paySetting = paySetting;
        this.updateType = updateType;
        this.payRule = payRule;
        this.perBankCardList = perBankCardList;
        this.calCurrency = calCurrency;
    }

    public Boolean getIsSave() { return isSave; }
    public DynamicObject getSalaryFile() { return salaryFile; }
    public DynamicObject getPaySetting() { return paySetting; }
    public void setPaySetting(DynamicObject paySetting) { this.paySetting = paySetting; }
    public UpdatePaySettingEnum getUpdateType() { return updateType; }
    public DynamicObject getPayRule() { return payRule; }
    public List<DynamicObject> getPerBankCardList() { return perBankCardList; }
    public DynamicObject getCalCurrency() { return calCurrency; }
    public PersonRangeDTO getPersonRange() { return personRange; }
    public void setPersonRange(PersonRangeDTO personRange) { this.personRange = personRange; }
    public List<DynamicObject> getSalaryItem() { return salaryItem; }
    public void setSalaryItem(List<DynamicObject> salaryItem) { this.salaryItem = salaryItem; }
}
