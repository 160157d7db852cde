/*
 * Exercises the calculate and rollback operations on task 11's person list through the
 * p07/CalPersonCalOperateList scenario. Calculation opens a mode confirmation first, then the
 * progress form with version CV1, times 2, the task name and the tax flag. Rollback confirms with
 * success and failure counts, sets the chosen person back to status 1 and opens the rollback
 * progress. Ineligible selections, or a rollback that is already running, stop with an error
 * before any form opens.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonCalOperateListTest {
    @Test
    void calculationOpensModeThenProgressWithTheCalculationParameters() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonCalOperateList");
        assertTrue(r.logged("showForm hsas_calmodeconfirm {\"showType\":\"Modal\",\"params\":{\"taskType\":\"0\",\"calTaskId\":11}}"));
        assertTrue(r.logged("showForm hsas_calprogress {\"showType\":\"Modal\",\"params\":{\"calTaskId\":11,\"calVersion\":\"CV1\","
            + "\"calTimes\":\"2\",\"calTaskName\":\"一月工资\",\"openTaxCal\":false}}"));
        assertTrue(r.logged("operation refresh success=true"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_calrecord\",\"filters\":\"[caltask.id = 11]\""));
    }

    @Test
    void rollbackOfChosenCalculatedPersonsAfterConfirmation() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonCalOperateList", "[{\"select\": [102, 103]}, {\"operation\": \"donothing_cancelcal\"},"
            + " {\"closeChild\": {\"returnData\": {\"result\": \"success\"}}}]");
        // Of persons 102 and 103 only 102 can be rolled back. The confirmation form therefore gets
        // one rollback, one failure and the id list [102].
        String confirm = r.log.stream().filter(l -> l.contains("showForm hsas_calconfirm")).findFirst().orElse("");
        assertTrue(confirm.contains("\"cancelCalCount\":\"1\"") && confirm.contains("\"failCount\":\"1\"")
            && confirm.contains("\"calPersonIds\":[102]") && confirm.contains("\"isCancel\":\"true\""));
        assertTrue(r.logged("oplog donothing_cancelcal 操作成功"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("updated hsas_calperson") && c.contains("\"calstatus\":\"1\"") && c.contains("\"id\":102")));
        assertTrue(r.logged("showForm hsas_cancelcalprogress") && r.logged("\"cancelCount\":1,"));
    }

    @Test
    void ineligiblePersonsAndRunningRollbackStopTheOperations() {
        // Person 103 alone fails the calculate status rule, so the mode confirmation must never
        // open.
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonCalOperateList", "[{\"select\": [103]}, {\"operation\": \"donothing_cal\"}]");
        assertTrue(r.logged("notification.error 只有“核算状态”为“未计算、税前计算完成、计算完成、计算失败”，且“停缓发状态”不为“终止发放”的数据，才能进行计算。"));
        assertFalse(r.logged("showForm hsas_calmodeconfirm"));

        JSONObject sc = ScenarioFiles.load("p07/CalPersonCalOperateList");
        // A type 2 record with status 1 on task 11 is the running rollback here. It blocks a new
        // rollback of 102 with the T001 message.
        sc.getJSONObject("data").put("hsas_calrecord", JSON.parseArray(
            "[{\"caltask\": {\"entity\": \"hsas_calpayrolltask\", \"id\": 11}, \"type\": \"2\", \"status\": \"1\"}]"));
        sc.put("steps", JSON.parseArray("[{\"select\": [102]}, {\"operation\": \"donothing_cancelcal\"}]"));
        Scenario.Result running = Scenario.run(sc);
        assertTrue(running.logged("notification.error T001正在回滚中，请稍候。"));
    }
}
