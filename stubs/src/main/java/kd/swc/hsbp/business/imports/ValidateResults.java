// Stand-in for the payroll library's result of checking an import file: passed until failed() is called.
package kd.swc.hsbp.business.imports;

import kd.bos.entity.validate.ErrorLevel;

public class ValidateResults {
    private final ErrorLevel errorLevel;
    private boolean success = true;

    public ValidateResults(ErrorLevel errorLevel) {
        this.errorLevel = errorLevel;
    }

    public void failed() {
        success = false;
    }

    public boolean isSuccess() {
        return success;
    }

    public ErrorLevel getErrorLevel() {
        return errorLevel;
    }
}
