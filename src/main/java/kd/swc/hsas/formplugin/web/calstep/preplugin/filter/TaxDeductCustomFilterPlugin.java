/*
 * Keeps only records whose tax period matches the calculation task's taxstartdate and taxenddate
 * exactly, after reading both dates from hsas_calpayrolltask.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class TaxDeductCustomFilterPlugin implements ICalStepCustomFilterPlugin {

    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("taxstartdate,taxenddate",
                new QFilter[]{new QFilter("id", "=", calTaskId)});
        Date startdate = task.getDate("taxstartdate");
        Date enddate = task.getDate("taxenddate");
        // Both bounds use equality rather than a range, so a record whose tax period merely
        // overlaps the task's tax period is excluded. Only identical start and end dates pass.
        args.addFilter(new QFilter("taxstartdate", "=", startdate));
        args.addFilter(new QFilter("taxenddate", "=", enddate));
    }
}
