/*
 * Keeps only tax tasks whose taxperiod.perioddate falls in the calendar month of the calculation
 * task's paydate. The month bounds come from the SWCDateUtils helpers, and the time of day is then
 * pinned to the very start and very end of the day.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.sdk.swc.hsas.common.api.ICalStepCustomFilterPlugin;
import kd.sdk.swc.hsas.common.events.step.AddStepCustomFilterEventArgs;
import kd.swc.hsbp.business.proration.HandleProrationHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateUtils;

public class StepITCTaxtaskCustomFilterPlugin implements ICalStepCustomFilterPlugin {
    @Override
    public void addCustomFilter(AddStepCustomFilterEventArgs args) {
        Long calTaskId = args.getCalTaskId();
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("paydate", new QFilter[]{new QFilter("id", "=", calTaskId)});
        Date paydate = task.getDate("paydate");
        // For a paydate of 15 June, the range runs from 1 June 00:00:00 to 30 June 23:59:59. A
        // perioddate that carries a time late on the last day still matches.
        Date startDate = SWCDateUtils.firstDayOfMonth(paydate);
        startDate = HandleProrationHelper.replaceDateTime(startDate, "00:00:00");
        Date endDate = SWCDateUtils.lastDayOfMonth(paydate);
        // The end time is set to 23:59:59 so the inclusive <= comparison covers the whole final
        // day, not just its midnight.
        endDate = HandleProrationHelper.replaceDateTime(endDate, "23:59:59");
        args.addFilter(new QFilter("taxperiod.perioddate", ">=", startDate));
        args.addFilter(new QFilter("taxperiod.perioddate", "<=", endDate));
    }
}
