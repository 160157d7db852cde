/*
 * Limits the step's list to the tax files linked to the salary files of the people in the current
 * calculation task. It makes two lookups. The first collects salaryfile ids from the task's
 * hsas_calperson rows. The second maps them through hsas_salarytaxfilerel to taxfile ids. Those
 * ids then become an id-in filter.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepITCTaxfileCustomFilterPlugin implements ICalStepCustomFilterPlugin {

    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObjectCollection calpersons = helper.queryOriginalCollection("salaryfile.id", new QFilter[]{new QFilter("caltask", "=", calTaskId)});
        // Several calperson rows can share one salary file, and the Set keeps each id only once
        // before the relation lookup.
        Set<Long> salaryFileIds = calpersons.stream().map(calperson -> calperson.getLong("salaryfile.id")).collect(Collectors.toSet());
        // 查询薪资档案关联的个税档案
        SWCDataServiceHelper relhelper = new SWCDataServiceHelper("hsas_salarytaxfilerel");
        // Only the taxfile column is read from the relation rows that match any collected salary
        // file id.
        DynamicObjectCollection rels = relhelper.queryOriginalCollection("taxfile", new QFilter("salaryfile", "in", salaryFileIds).toArray());
        Set<Long> taxfileIds = rels.stream().map(rel -> rel.getLong("taxfile")).collect(Collectors.toSet());
        // A tax file reached through more than one salary file appears once, because the ids are
        // gathered into a Set.
        args.addFilter(new QFilter("id", "in", taxfileIds));
    }
}
