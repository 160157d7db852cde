/*
 * Helpers of the salary detail result list: reads the header values of the calculation task whose
 * results the list shows.
 */
package kd.swc.hsas.business.salarydeatilresult.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

public class SalaryDetailResultListHelper {

    /**
     * Number, name, payroll group, group version and period of the task, ids as strings; empty
     * when the task does not exist.
     */
    public Map<String, String> getTaskInfoToMap(Long calTaskId) {
        Map<String, String> taskInfo = new HashMap<>(8);
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_calpayrolltask");
        DynamicObject task = helper.queryOriginalOne("number,name,payrollgroup.id,payrollgroupv.id,period.id",
            new QFilter[]{new QFilter("id", "=", calTaskId)});
        if (task == null) {
            return taskInfo;
        }
        taskInfo.put("number", task.getString("number"));
        taskInfo.put("name", task.getString("name"));
        if (task.getLong("payrollgroup.id") != 0L) {
            taskInfo.put("payrollgroup", task.getString("payrollgroup.id"));
        }
        taskInfo.put("payrollgroupv", task.getString("payrollgroupv.id"));
        taskInfo.put("calperiod", task.getString("period.id"));
        return taskInfo;
    }
}
