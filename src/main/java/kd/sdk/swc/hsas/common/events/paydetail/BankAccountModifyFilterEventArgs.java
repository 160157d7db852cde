/*
 * Event of the bank account change extension point: the pay-state conditions a pay detail must
 * meet before its bank card may be changed, keyed by the field each one tests.
 */
package kd.sdk.swc.hsas.common.events.paydetail;

import java.io.Serializable;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class BankAccountModifyFilterEventArgs implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Map<String, QFilter> fieldFilterMap;

    public BankAccountModifyFilterEventArgs(Map<String, QFilter> fieldFilterMap) {
        this.fieldFilterMap = fieldFilterMap;
    }

    public Map<String, QFilter> getFieldFilterMap() {
        return fieldFilterMap;
    }
}
