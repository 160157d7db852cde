/*
 * One pay detail and the personal bank card chosen for it on the assign-bank-card form, with the
 * card's bank.
 */
package kd.swc.hsas.business.assignbankcard;

import kd.bos.dataentity.entity.DynamicObject;

public class AssignBankCardDTO {
    private DynamicObject payDetail;
    private Long chosenPerBankCard;
    private Long chosenBankId;

    public DynamicObject getPayDetail() {
        return payDetail;
    }

    public void setPayDetail(DynamicObject payDetail) {
        this.payDetail = payDetail;
    }

    public Long getChosenPerBankCard() {
        return chosenPerBankCard;
    }

    public void setChosenPerBankCard(Long chosenPerBankCard) {
        this.chosenPerBankCard = chosenPerBankCard;
    }

    public Long getChosenBankId() {
        return chosenBankId;
    }

    public void setChosenBankId(Long chosenBankId) {
        this.chosenBankId = chosenBankId;
    }
}
