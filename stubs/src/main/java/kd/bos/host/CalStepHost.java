// Host stand-in for the payroll calculation wizard (hsas_calstep) opening one step's page: the
// step's parameter plug-in adjusts the page's show parameter or cancels the step with a message,
// the step's filter plug-in adds its list filters, and the wizard then shows the page.
package kd.bos.host;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;

public final class CalStepHost {
    private CalStepHost() {
    }

    /**
     * Opens the wizard of the task and runs the step plug-in on the page it shows: a list of
     * billFormId when one is given, else the form formId.
     */
    public static FormView openStep(String pluginClass, Long calTaskId, Map<String, Object> page) {
        FormShowParameter wizardParameter = new FormShowParameter();
        wizardParameter.setFormId("hsas_calstep");
        wizardParameter.setCustomParam("calTaskId", calTaskId);
        FormView wizard = Host.createView(wizardParameter, null);
        wizard.open();
        FormShowParameter parameter;
        Object billFormId = page.get("billFormId");
        if (billFormId != null) {
            ListShowParameter list = new ListShowParameter();
            list.setBillFormId(billFormId.toString());
            parameter = list;
        } else {
            parameter = new FormShowParameter();
        }
        if (page.get("formId") != null) {
            parameter.setFormId(page.get("formId").toString());
        }
        Object plugin = Host.newInstance(pluginClass, "step plug-in");
        if (plugin instanceof ICalStepCustomParamPlugin) {
            AddStepCustomParamEventArgs args = new AddStepCustomParamEventArgs(calTaskId, parameter);
            ((ICalStepCustomParamPlugin) plugin).addCustomParam(args);
            if (args.isCancel()) {
                wizard.showErrorNotification(args.getErrMsg());
                return wizard;
            }
        }
        if (plugin instanceof ICalStepCustomFilterPlugin) {
            AddStepCustomFilterEventArgs args = new AddStepCustomFilterEventArgs(calTaskId);
            ((ICalStepCustomFilterPlugin) plugin).addCustomFilter(args);
            ((ListShowParameter) parameter).getListFilterParameter().getQFilters().addAll(args.getFilters());
        }
        wizard.showForm(parameter);
        return wizard;
    }
}
