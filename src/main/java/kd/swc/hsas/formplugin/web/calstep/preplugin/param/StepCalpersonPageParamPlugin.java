/*
 * Prepares the calculation-person list opened from a step. It loads the task's information map
 * through CalPayrollTaskHelper and passes that map, the task id and the list show parameter back
 * to the same helper, which adds the custom parameters.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;
import kd.swc.hsas.business.calpayrolltask.CalPayrollTaskHelper;

/**
 * 核算人员步骤
 */
public class StepCalpersonPageParamPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        FormShowParameter parameter =args.getParameter();
        Long calTaskId = args.getCalTaskId();
        Map<String, String> taskInfo = CalPayrollTaskHelper.getTaskInfo(calTaskId);
        // The show parameter is cast to ListShowParameter, so this step must open a list view.
        CalPayrollTaskHelper.addCalPersonCustomParam(calTaskId, taskInfo, (ListShowParameter) parameter);
    }
}
