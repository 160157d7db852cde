// Product DTO: one problem met while rebuilding a pay setting, with its level.
package kd.swc.hsas.business.paysalarysetting.paysetting.entity;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Each result ties one problem to a salary file id; the service treats ErrorLevel.Error as
 * blocking the save and lets other levels through.
 */
public class UpdateErrorResult {

    private Long salaryFileId;
    private ErrorLevel errorLevel;
    private String errorReason;

    public UpdateErrorResult() {
    }

    /**
     * This constructor is the only place the fields are set, because there are no setters; the
     * no-arg form leaves all three null.
     */
    public UpdateErrorResult(Long salaryFileId, ErrorLevel errorLevel, String errorReason) {
        this.salaryFileId = salaryFileId;
        this.errorLevel = errorLevel;
        this.errorReason = errorReason;
    }

    public Long getSalaryFileId() {
        return salaryFileId;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }

    public String getErrorReason() {
        return errorReason;
    }
}
