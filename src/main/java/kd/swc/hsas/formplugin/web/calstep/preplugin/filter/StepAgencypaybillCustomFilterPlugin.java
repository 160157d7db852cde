/*
 * Limits a calculation step's list to the agency pay bills that the current task's pay details
 * point to. It reads agencypaybill.id from every hsas_paydetail row whose caltask equals the task
 * id, then adds an id-in filter built from those values to the event args.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepAgencypaybillCustomFilterPlugin implements ICalStepCustomFilterPlugin {

    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_paydetail");
        DynamicObjectCollection details = helper.queryOriginalCollection("agencypaybill.id", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // The values go into a Set, so a bill shared by several detail rows appears only once in
        // the filter.
        Set<Long> ids = details.stream().map(detail -> detail.getLong("agencypaybill.id")).collect(Collectors.toSet());
        args.addFilter(new QFilter("id", "in", ids));
    }
}
