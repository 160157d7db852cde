/*
 * Keeps only business-data records whose own startdate–enddate span overlaps the period of the
 * calculation task, which is read from the task's startdate and enddate on hsas_calpayrolltask.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepBizDataCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("startdate,enddate",
            new QFilter[]{new QFilter("id", "=", calTaskId)});
        Date startdate = task.getDate("startdate");
        Date enddate = task.getDate("enddate");
        // The two filters are ANDed into an overlap test. For a task running 1–31 March, a record
        // from 15 Feb to 5 Mar is kept, and so is one from 10 Mar with no end. A record ending 28
        // Feb is dropped.
        args.addFilter(new QFilter("startdate", "<=", enddate));
        args.addFilter(new QFilter("enddate", ">=", startdate).or("enddate", "is null", null));
    }
}
