/*
 * Opens the calculation result page and checks its summary counts, failure and skip reasons,
 * status combo items and returned data, then that each task row shows success or failure.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Scenario;

class CalOperationResultPluginTest {
    @Test
    void summarisesCountersOfTheRunAndListsFailureAndSkipReasons() {
        Scenario.Result r = GuideScenarios.run("CalOperationResultPlugin");
        // Three tasks in total with one skipped leaves 2 processed.
        assertTrue(r.logged("本次计算任务总数 3 个，不符合计算条件的 1 个"));
        assertTrue(r.logged("已处理 2 个任务，共 15 条核算记录。计算成功 <span style='font-size:14px;color:#276FF5'>13 </span>"));
        // The 15 records split as 13 succeeded plus 2 failed, and the oplog carries the same text
        // without markup.
        assertTrue(r.logged("oplog donothing_cal 已处理 2 个任务，共 15 条核算记录。计算成功 13 条，计算失败 2 条。"));
        assertTrue(r.logged("（1）缺少薪资档案"));
        assertTrue(r.logged("（1）当前核算任务已废弃，无法进行计算操作。"));
        assertTrue(r.logged("comboItems taskstatus [\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\"]"));
        assertTrue(r.logged("hsas_caloperationresult: returnData {\"calPersonOperationEnum\":\"OP_CAL\""));
    }

    @Test
    void aTaskWithNoSuccessIsShownFailedAfterASuccessfulTask() {
        // The replacement gives a task zero successes and ten failures.
        Scenario.Result r = GuideScenarios.run("CalOperationResultPlugin",
            "\"successCount\": 8, \"failCount\": 2", "\"successCount\": 0, \"failCount\": 10");
        DynamicObjectCollection rows = r.view.getModel().getEntryEntity("entryentity");
        // Rows keep their order: the successful task shows 1 and the failed one 0.
        assertEquals("1", rows.get(0).getString("result"));
        assertEquals("0", rows.get(1).getString("result"));
    }
}
