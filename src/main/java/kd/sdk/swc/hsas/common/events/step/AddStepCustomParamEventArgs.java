/*
 * Event args handed to a step's parameter plug-in: the calculation task of the step and the show
 * parameter of the page the step opens. A plug-in may cancel the step; the step then shows the
 * error message instead of opening the page.
 */
package kd.sdk.swc.hsas.common.events.step;

import kd.bos.form.FormShowParameter;

public class AddStepCustomParamEventArgs {

    private final Long calTaskId;

    private final FormShowParameter parameter;

    private boolean cancel;

    private String errMsg;

    public AddStepCustomParamEventArgs(Long calTaskId, FormShowParameter parameter) {
        this.calTaskId = calTaskId;
        this.parameter = parameter;
    }

    public Long getCalTaskId() {
        return calTaskId;
    }

    public FormShowParameter getParameter() {
        return parameter;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
