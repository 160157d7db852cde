// Event raised after an approver was found to meet a special approval rule; an extension may set
// conformRule to false to veto the match.
package kd.sdk.swc.hsas.common.events.approve;

import java.io.Serializable;

import kd.bos.dataentity.entity.DynamicObject;

public class AfterVerifySpecialRuleEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final DynamicObject approveBill;
    private Boolean conformRule;
    private DynamicObject specialDy;

    public AfterVerifySpecialRuleEventArgs(DynamicObject approveBill, Boolean conformRule) {
        this.approveBill = approveBill;
        this.conformRule = conformRule;
    }

    public DynamicObject getApproveBill() {
        return approveBill;
    }

    public Boolean getConformRule() {
        return conformRule;
    }

    public void setConformRule(Boolean conformRule) {
        this.conformRule = conformRule;
    }

    public DynamicObject getSpecialDy() {
        return specialDy;
    }

    public void setSpecialDy(DynamicObject specialDy) {
        this.specialDy = specialDy;
    }
}
