/*
 * Retro (back) calculation rules of payroll calculation tasks: the retro date counted back over
 * the salary periods (hsbs_calperiod) of a period type, and whether a task is itself a retro task,
 * that is, one generated from a source task.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class RetroCalService {

    /**
     * Start date of the period lying prePeriodCount periods before the current one; the current
     * period start when the count is 0 or fewer periods exist.
     */
    public Date assembleRetroDate(Long periodTypeId, Date curPeriodStartDate, Integer prePeriodCount) {
        if (prePeriodCount == null || prePeriodCount <= 0) {
            return curPeriodStartDate;
        }
        DynamicObject[] periods = new SWCDataServiceHelper("hsbs_calperiod").queryOriginalArray("id,startdate",
            new QFilter[] {new QFilter("periodtype.id", "=", periodTypeId),
                new QFilter("startdate", "<", curPeriodStartDate)});
        List<Date> earlier = Arrays.stream(periods).map(period -> period.getDate("startdate"))
            .sorted(Comparator.reverseOrder()).collect(Collectors.toList());
        if (earlier.isEmpty()) {
            return curPeriodStartDate;
        }
        return earlier.get(Math.min(prePeriodCount, earlier.size()) - 1);
    }

    public boolean checkTaskIsRetroType(Long calTaskId) {
        DynamicObject task = new SWCDataServiceHelper("hsas_calpayrolltask").queryOriginalOne("id,sourcetask.id",
            new QFilter[] {new QFilter("id", "=", calTaskId)});
        return task != null && task.getLong("sourcetask.id") != 0L;
    }
}
