/*
 * Types of the tasks sent to the tax bureau through the direct-report interface; the code is the
 * number of the task type (taxcalapitask.tasktype.number) stored on direct-report task records.
 */
package kd.sdk.swc.hsas.common.enums;

public enum TaxApiTaskTypeEnum {
    PERSON_REPORT("PERSON_REPORT");

    private final String code;

    TaxApiTaskTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
