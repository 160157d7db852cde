// Stand-in for the payroll library's value object of one payroll calculation task in a batch operation: the task, its persons, the operation parameters and the check outcome.
package kd.swc.hsbp.common.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalPayRollTask {

    /** How a per-task check ended: go on, ask the user first, or drop the task. */
    public enum CancelEnum {
        OK, Confirm, Cancel
    }

    private Long calPayRollTaskId;
    private String number;
    private String name;
    private String taskType;
    private String taskStatus;
    private int calpersoncount;
    private List<Long> calPersons;
    private int countCalPersons;
    private String calPayRollTaskValidatorErrorMsg;
    private Map<String, String> operationParam = new HashMap<>(16);
    private String openTaxCal;
    private Long countryId;
    private String handleProration;
    private String trdTaxCalMethod;
    private boolean isThirdCalTax;
    private Date payrollDate;
    private CancelEnum cancelEnum = CancelEnum.OK;

    public Long getCalPayRollTaskId() {
        return calPayRollTaskId;
    }

    public void setCalPayRollTaskId(Long calPayRollTaskId) {
        this.calPayRollTaskId = calPayRollTaskId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public String getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus(String taskStatus) {
        this.taskStatus = taskStatus;
    }

    /** The task status as read from the database; the same value as getTaskStatus. */
    public void setPayRollTaskStatus(String payRollTaskStatus) {
        this.taskStatus = payRollTaskStatus;
    }

    public int getCalpersoncount() {
        return calpersoncount;
    }

    public void setCalpersoncount(int calpersoncount) {
        this.calpersoncount = calpersoncount;
    }

    public List<Long> getCalPersons() {
        return calPersons;
    }

    public void setCalPersons(List<Long> calPersons) {
        this.calPersons = calPersons;
    }

    public int getCountCalPersons() {
        return countCalPersons;
    }

    public void setCountCalPersons(int countCalPersons) {
        this.countCalPersons = countCalPersons;
    }

    public String getCalPayRollTaskValidatorErrorMsg() {
        return calPayRollTaskValidatorErrorMsg;
    }

    public void setCalPayRollTaskValidatorErrorMsg(String calPayRollTaskValidatorErrorMsg) {
        this.calPayRollTaskValidatorErrorMsg = calPayRollTaskValidatorErrorMsg;
    }

    public Map<String, String> getOperationParam() {
        return operationParam;
    }

    public void setOperationParam(Map<String, String> operationParam) {
        this.operationParam = operationParam;
    }

    public String getOpenTaxCal() {
        return openTaxCal;
    }

    public void setOpenTaxCal(String openTaxCal) {
        this.openTaxCal = openTaxCal;
    }

    public Long getCountryId() {
        return countryId;
    }

    public void setCountryId(Long countryId) {
        this.countryId = countryId;
    }

    public String getHandleProration() {
        return handleProration;
    }

    public void setHandleProration(String handleProration) {
        this.handleProration = handleProration;
    }

    public String getTrdTaxCalMethod() {
        return trdTaxCalMethod;
    }

    public void setTrdTaxCalMethod(String trdTaxCalMethod) {
        this.trdTaxCalMethod = trdTaxCalMethod;
    }

    public boolean getIsThirdCalTax() {
        return isThirdCalTax;
    }

    public void setIsThirdCalTax(boolean isThirdCalTax) {
        this.isThirdCalTax = isThirdCalTax;
    }

    public Date getPayrollDate() {
        return payrollDate;
    }

    public void setPayrollDate(Date payrollDate) {
        this.payrollDate = payrollDate;
    }

    public CancelEnum getCancelEnum() {
        return cancelEnum;
    }

    public void setCancelEnum(CancelEnum cancelEnum) {
        this.cancelEnum = cancelEnum;
    }

    private boolean validatorResult = true;

    /** Whether the task passed the operation's checks. */
    public boolean getValidatorResult() {
        return validatorResult;
    }

    public void setValidatorResult(boolean validatorResult) {
        this.validatorResult = validatorResult;
    }

    public String getPayRollTaskStatus() {
        return taskStatus;
    }
}
