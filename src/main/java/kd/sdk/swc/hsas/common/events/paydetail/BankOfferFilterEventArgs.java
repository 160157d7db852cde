/*
 * Event of the bank offer extension point: the pay-state conditions a pay detail must meet to be
 * exported, keyed by the field each one tests, and whether failed payments may be exported again.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankOfferFilterEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, QFilter> fieldFilterMap;

    /** Failed payments may be exported again unless an extension turns this off. */
    private boolean payFailEffect = true;

    public BankOfferFilterEventArgs(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }

    public boolean isPayFailEffect() {
        return payFailEffect;
    }

    public void setPayFailEffect(boolean payFailEffect) {
        this.payFailEffect = payFailEffect;
    }
}
