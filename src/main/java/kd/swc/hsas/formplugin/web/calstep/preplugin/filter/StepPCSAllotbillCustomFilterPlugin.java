/*
 * Limits the step's list to the allocation bills referenced by the current task's allocation
 * details. It reads the allotbill value of every pcs_allotdetail row whose caltask equals the task
 * id, and adds an id-in filter built from those values.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepPCSAllotbillCustomFilterPlugin implements ICalStepCustomFilterPlugin {

    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("pcs_allotdetail");
        DynamicObjectCollection details = helper.queryOriginalCollection("allotbill", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // Many detail rows can belong to one bill, and collecting into a Set keeps each bill id
        // once in the filter.
        Set<Long> allotbills = details.stream().map(detail -> detail.getLong("allotbill")).collect(Collectors.toSet());
        args.addFilter(new QFilter("id", "in", allotbills));
    }
}
