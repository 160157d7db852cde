// Stand-in for the payroll library's record of who holds a payroll task: the entity, the data id and the operation holding it.
package kd.swc.hsbp.common.vo;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;

public class CalPayRollTaskMutex {
    private final String entityNumber;
    private final String dataId;
    private final String operationKey;

    public CalPayRollTaskMutex(String entityNumber, String dataId, String operationKey) {
        this.entityNumber = entityNumber;
        this.dataId = dataId;
        this.operationKey = operationKey;
    }

    public String getEntityNumber() {
        return entityNumber;
    }

    public String getDataId() {
        return dataId;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return CalPersonOperationEnum.getCalOperationEnum(operationKey);
    }
}
