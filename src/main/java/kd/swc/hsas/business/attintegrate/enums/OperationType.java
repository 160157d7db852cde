/*
 * Operation type of an attendance integration run, as stored in the operationtype field of the
 * summary log and passed to the item log list: a push of attendance data into payroll, or a
 * withdraw of data pushed before.
 */
package kd.swc.hsas.business.attintegrate.enums;

public enum OperationType {
    PUSH("1"),
    WITHDRAW("2");

    private final String code;

    OperationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
