/*
 * Keeps only records whose effectivedate–expirydate span overlaps the period of the calculation
 * task, which is read from the task's startdate and enddate on hsas_calpayrolltask.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class StepHPDIBizDataCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("startdate,enddate",
            new QFilter[]{new QFilter("id", "=", calTaskId)});
        Date startdate = task.getDate("startdate");
        Date enddate = task.getDate("enddate");
        args.addFilter(new QFilter("effectivedate", "<=", enddate));
        // A null expirydate counts as open-ended, so such a record passes whenever its
        // effectivedate is on or before the task end. A record with both dates set must also end
        // on or after the task start.
        args.addFilter(new QFilter("expirydate", ">=", startdate).or("expirydate", "is null", null));
    }
}
