/*
 * Rolls back the calculation of a payroll calculation task: the calculated main persons (all of
 * the task's, or the given ones) go back to uncalculated, the roll-back is recorded in
 * hsas_calrecord (type "2"), the task status is refreshed and the task is freed.
 */
package kd.swc.hsas.business.cal.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.business.cal.helper.PayrollTaskHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.CalPersonOperationEnum;
import kd.swc.hsbp.common.enums.CalStateEnum;

/**
 * calRollBack selects the task's main person rows whose state is one of the calculated or error
 * states, narrowed to the given ids when a list was passed. It sets each row back to uncalculated
 * and saves them all together. Then it saves a calculation record with the count, operation key
 * and batch number, refreshes the task status and releases the task for the cancel-calculation
 * operation, in that order. The record's id is returned, and getCanRollBackCount reports the count
 * of the last call.
 */
public class CalRollBackService {

    private final Long calTaskId;
    private final List<Long> calPersonIds;
    /**
     * Zero until calRollBack has run; afterwards, the number of rows that call reset.
     */
    private int canRollBackCount;

    public CalRollBackService(Long calTaskId, List<Long> calPersonIds) {
        this.calTaskId = calTaskId;
        this.calPersonIds = calPersonIds;
    }

    public Long calRollBack(String operateKey, String batchNum) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("caltask.id", "=", calTaskId));
        filters.add(new QFilter("calmainid", "=", 0L));
        filters.add(new QFilter("calstatus", "in", Arrays.asList(CalStateEnum.PRECAL_CALED.getCode(),
            CalStateEnum.PARTIAL_CALED.getCode(), CalStateEnum.ALL_CALED.getCode(), CalStateEnum.PRECAL_ERROR.getCode(),
            CalStateEnum.AFTERCAL_ERROR.getCode(), CalStateEnum.TAXCAL_ERROR.getCode(),
            CalStateEnum.CANCELCAL_ERROR.getCode())));
        // A null list means every eligible person of the task.
        if (calPersonIds != null) {
            filters.add(new QFilter("id", "in", calPersonIds));
        }
        SWCDataServiceHelper personHelper = new SWCDataServiceHelper("hsas_calperson");
        DynamicObject[] persons = personHelper.query("id,calstatus", filters.toArray(new QFilter[0]));
        canRollBackCount = persons.length;
        for (DynamicObject person : persons) {
            person.set("calstatus", CalStateEnum.UNCAL.getCode());
        }
        // A run that finds no rows still goes on to write a record with a count of zero and to
        // release the task.
        personHelper.save(persons);

        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("hsas_calrecord");
        record.set("caltask", calTaskId);
        record.set("type", "2");
        record.set("status", "2");
        record.set("operatekey", operateKey);
        record.set("batchnum", batchNum);
        record.set("calcount", canRollBackCount);
        // Start and end are both stamped now, since the reset is already done when the record is
        // written.
        record.set("starttime", new Date());
        record.set("endtime", new Date());
        new SWCDataServiceHelper("hsas_calrecord").saveOne(record);

        // The status is refreshed after the persons are saved, so it reflects their reset states.
        PayrollTaskHelper.updateCalPayRollTaskStatus(calTaskId);
        PayrollTaskHelper.release("hsas_calpayrolltask", String.valueOf(calTaskId),
            CalPersonOperationEnum.CANCEL_CAL.getOperationKey());
        return record.getLong("id");
    }

    public int getCanRollBackCount() {
        return canRollBackCount;
    }
}
