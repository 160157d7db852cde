/*
 * Checks run before a payroll calculation task is calculated: the task must still exist, must
 * not be discarded, and must have a calculation rule version. A roll-back needs only the first two.
 */
package kd.swc.hsas.business.cal.check;

import java.text.MessageFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.enums.CalPayrollTaskStateEnum;
import kd.swc.hsbp.common.vo.CalPayRollTask;

public class SalaryCalCheckService {

    /**
     * The reason the task cannot be calculated, or null.
     */
    public String beforeCalCheck(CalPayRollTask calPayRollTask, DynamicObject calTaskData, Map<String, Object> extParam) {
        if (calTaskData == null) {
            return MessageFormat.format(ResManager.loadKDString("{0}：核算任务已被删除。", "SalaryCalCheckService_0",
                "swc-hsas-business"), calPayRollTask.getNumber());
        }
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calTaskData.getString("taskstatus"))) {
            return MessageFormat.format(ResManager.loadKDString("{0}：核算任务已废弃，无法计算。", "SalaryCalCheckService_1",
                "swc-hsas-business"), calPayRollTask.getNumber());
        }
        if (calTaskData.getLong("calrulev.id") == 0L) {
            return MessageFormat.format(ResManager.loadKDString("{0}：核算任务未设置计算规则版本，无法计算。",
                "SalaryCalCheckService_2", "swc-hsas-business"), calPayRollTask.getNumber());
        }
        return null;
    }

    /**
     * The reason the task's calculation cannot be rolled back, or null: it must still exist and
     * must not be discarded.
     */
    public String checkCalConditionInvalid(CalPayRollTask calPayRollTask, DynamicObject calTaskData, Map<String, Object> extParam) {
        if (calTaskData == null) {
            return MessageFormat.format(ResManager.loadKDString("{0}：核算任务已被删除。", "SalaryCalCheckService_0",
                "swc-hsas-business"), calPayRollTask.getNumber());
        }
        if (CalPayrollTaskStateEnum.DISUSED.getCode().equals(calTaskData.getString("taskstatus"))) {
            return MessageFormat.format(ResManager.loadKDString("{0}：核算任务已废弃，无法计算回滚。", "SalaryCalCheckService_3",
                "swc-hsas-business"), calPayRollTask.getNumber());
        }
        return null;
    }
}
