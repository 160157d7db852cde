/*
 * Opens the task list and checks hidden tasks are left out, the person list opens for a task, and
 * history-import tasks refuse copy or modify.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPayrollTaskListTest {
    @Test
    void hidesHiddenTasksOpensPersonListAndRefusesModifyingHistoryTasks() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskList");
        // Only tasks 11 and 12 remain as rows.
        assertTrue(r.logged("hsas_calpayrolltask[list]: rows [11,12]"));
        assertTrue(r.logged("showForm hsas_calpersonlist {\"billFormId\":\"hsas_calperson\",\"showType\":\"MainNewTabPage\",\"params\":{\"payrolltaskdataid\":11"));
        assertTrue(r.logged("notification.tip 历史数据导入类型的核算任务不允许复制或修改。"));
    }
}
