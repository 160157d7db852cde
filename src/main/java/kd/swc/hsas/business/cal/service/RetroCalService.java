/*
 * Retro (back) calculation rules of payroll calculation tasks: the retro date counted back over
 * the salary periods (hsbs_calperiod) of a period type, and whether a task is itself a retro task,
 * that is, one generated from a source task; and which persons' monitored data changed after they
 * were calculated.
 */
package kd.swc.hsas.business.cal.service;

import java.util.Map;
import java.util.LinkedHashMap;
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

    /**
     * The persons of the task whose monitored data changed after their last calculation: person
     * id to salary file number, for each person with a person change log (hsas_personchangelog)
     * of its salary file created after the person's calculation time.
     */
    public Map<Long, String> checkPersonHasCalRecordChange(Long calTaskId, List<Long> calPersonIds) {
        Map<Long, String> changed = new LinkedHashMap<>(calPersonIds.size());
        DynamicObject[] persons = new SWCDataServiceHelper("hsas_calperson").queryOriginalArray(
            "id,filenumber,salaryfile.id,caltime", new QFilter[] {new QFilter("caltask.id", "=", calTaskId),
                new QFilter("id", "in", calPersonIds)});
        SWCDataServiceHelper logHelper = new SWCDataServiceHelper("hsas_personchangelog");
        for (DynamicObject person : persons) {
            Date calTime = person.getDate("caltime");
            if (calTime != null && logHelper.count(new QFilter[] {new QFilter("salaryfile.id", "=", person.getLong("salaryfile.id")),
                new QFilter("createtime", ">", calTime)}) > 0) {
                changed.put(person.getLong("id"), person.getString("filenumber"));
            }
        }
        return changed;
    }
}
