// Stand-in for the payroll library's locks on a task's calculation person list: each lock is held under the operation key of its person operation.
package kd.swc.hsbp.common.enums;

public enum CalPersonLockEnum {
    ADD(CalPersonOperationEnum.OP_ADDCALPERSON), DELETE(CalPersonOperationEnum.OP_DELCALPERSON),
    REFRESH(CalPersonOperationEnum.OP_REFRESH);

    private final CalPersonOperationEnum operation;

    CalPersonLockEnum(CalPersonOperationEnum operation) {
        this.operation = operation;
    }

    public CalPersonOperationEnum getOperation() {
        return operation;
    }
}
