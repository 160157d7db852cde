/*
 * Opens a step's list so that it shows only rows whose iscurrentversion field equals "1". It does
 * this by setting that condition as the list filter.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomParamPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomParamEventArgs;

public class StepCurrentversionParamsPlugin implements ICalStepCustomParamPlugin {
    @Override
    public void addCustomParam(AddStepCustomParamEventArgs args) {
        ListShowParameter parameter = (ListShowParameter) args.getParameter();
        parameter.getListFilterParameter().setFilter(new QFilter("iscurrentversion", "=", "1"));
    }
}
