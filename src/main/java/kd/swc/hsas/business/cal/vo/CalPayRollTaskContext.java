/*
 * Context of one batch operation on payroll calculation tasks: the tasks that passed the checks,
 * the tasks that were rejected with the reasons, the operation, the trace id that keys the
 * progress caches, and when the batch started. It travels between pages as JSON.
 */
package kd.swc.hsas.business.cal.vo;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

/**
 * A plain bean. Its lists and set start empty rather than null, so callers can add to them through
 * the getters without a null check. A setter given null removes that guarantee.
 */
public class CalPayRollTaskContext {

    private Date startTime;
    private CalPersonOperationEnum calPersonOperationEnum;
    private String traceId;
    private Long selectDatas;
    private String sourceTypeName;
    /**
     * The getters hand out these live collections, not copies, so adding through getValidDatas()
     * or getInvalidDatas() changes the context itself.
     */
    private List<CalPayRollTask> validDatas = new ArrayList<>(10);
    private List<CalPayRollTask> invalidDatas = new ArrayList<>(10);
    /**
     * The LinkedHashSet keeps failure reasons in the order they were first added and stores a
     * repeated reason only once.
     */
    private Set<String> validateCauseOfFailure = new LinkedHashSet<>(16);

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public CalPersonOperationEnum getCalPersonOperationEnum() {
        return calPersonOperationEnum;
    }

    public void setCalPersonOperationEnum(CalPersonOperationEnum calPersonOperationEnum) {
        this.calPersonOperationEnum = calPersonOperationEnum;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public Long getSelectDatas() {
        return selectDatas;
    }

    public void setSelectDatas(Long selectDatas) {
        this.selectDatas = selectDatas;
    }

    public String getSourceTypeName() {
        return sourceTypeName;
    }

    public void setSourceTypeName(String sourceTypeName) {
        this.sourceTypeName = sourceTypeName;
    }

    public List<CalPayRollTask> getValidDatas() {
        return validDatas;
    }

    /**
     * This replaces the list wholesale. From then on, additions through getValidDatas() go into
     * the list passed in here.
     */
    public void setValidDatas(List<CalPayRollTask> validDatas) {
        this.validDatas = validDatas;
    }

    public List<CalPayRollTask> getInvalidDatas() {
        return invalidDatas;
    }

    public void setInvalidDatas(List<CalPayRollTask> invalidDatas) {
        this.invalidDatas = invalidDatas;
    }

    public Set<String> getValidateCauseOfFailure() {
        return validateCauseOfFailure;
    }

    /**
     * A set passed in here keeps its own ordering and duplicate rules, which may differ from the
     * default LinkedHashSet's.
     */
    public void setValidateCauseOfFailure(Set<String> validateCauseOfFailure) {
        this.validateCauseOfFailure = validateCauseOfFailure;
    }
}
