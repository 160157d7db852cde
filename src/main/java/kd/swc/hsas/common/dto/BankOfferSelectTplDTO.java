/*
 * One bank offer template chosen in the template selection dialog, with the bank category it
 * exports; BankOfferExportService exports the pay details paid through that category with it.
 */
package kd.swc.hsas.common.dto;

import java.io.Serializable;

public class BankOfferSelectTplDTO implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long tplId;
    private Long bankCateId;

    public Long getTplId() {
        return tplId;
    }

    public void setTplId(Long tplId) {
        this.tplId = tplId;
    }

    public Long getBankCateId() {
        return bankCateId;
    }

    public void setBankCateId(Long bankCateId) {
        this.bankCateId = bankCateId;
    }
}
