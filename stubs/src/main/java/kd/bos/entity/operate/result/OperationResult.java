// Stand-in for the platform's operation result: success, the ids it worked on and its errors.
package kd.bos.entity.operate.result;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OperationResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private boolean success = true;
    private String message;
    private boolean showMessage = true;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();
    private final List<IOperateInfo> validateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public boolean isShowMessage() {
        return showMessage;
    }

    public void setShowMessage(boolean showMessage) {
        this.showMessage = showMessage;
    }

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> ids) {
        successPkIds.clear();
        successPkIds.addAll(ids);
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        List<IOperateInfo> all = new ArrayList<>(validateInfo);
        all.addAll(allErrorInfo);
        return all;
    }

    public void addErrorInfo(OperateErrorInfo info) {
        allErrorInfo.add(info);
    }

    /** Adds another result's counts, ids, errors and bill numbers to this one. */
    public void mergeOperateResult(OperationResult other) {
        success = success && other.success;
        billCount += other.billCount;
        successPkIds.addAll(other.successPkIds);
        allErrorInfo.addAll(other.allErrorInfo);
        validateInfo.addAll(other.validateInfo);
        billNos.putAll(other.billNos);
    }

    @Override
    public String toString() {
        return "success=" + success + (message == null ? "" : " message=" + message)
            + (successPkIds.isEmpty() ? "" : " ids=" + successPkIds) + (allErrorInfo.isEmpty() ? "" : " errors=" + allErrorInfo);
    }

    private final java.util.Map<Object, String> billNos = new java.util.LinkedHashMap<>();
    private final kd.bos.entity.validate.ValidateResultCollection validateResult = new kd.bos.entity.validate.ValidateResultCollection();

    /** Bill numbers of the rows the operation handled, by id. */
    public java.util.Map<Object, String> getBillNos() {
        return billNos;
    }

    public kd.bos.entity.validate.ValidateResultCollection getValidateResult() {
        return validateResult;
    }
}
