// Stand-in for the platform's operation validator: it checks the data entities of an operation and
// refuses a row with addErrorMessage; the host leaves refused rows out and reports them as failed.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private ExtendedDataEntity[] dataEntities;
    private OperateOption option;
    private String operateKey;
    private final Map<Object, String> errors = new LinkedHashMap<>();

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.putIfAbsent(entity.getBillPkId(), message);
    }

    /** Host: runs the validator on the rows and answers the refused ids with their messages. */
    public Map<Object, String> run(String operateKey, ExtendedDataEntity[] dataEntities, OperateOption option) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
        this.option = option;
        validate();
        return errors;
    }
}
