/*
 * Opens the recall confirm page for two tasks and for one, checking the summary wording and the
 * isOk value returned on confirm or close.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class SalarySlipRecoverEditTest {
    @Test
    void confirmReturnsOkAndClosingOtherwiseReturnsNotOk() {
        Scenario.Result ok = GuideScenarios.run("SalarySlipRecoverEdit");
        // Two tasks give the wording that counts tasks and records.
        assertTrue(ok.logged("text labcollect 您已选择2个核算任务，权限内核算记录共计12条，其中："));
        assertTrue(ok.logged("returnData {\"isOk\":true}"));
        // With one task the recall step is replaced by closing the page.
        Scenario.Result closed = GuideScenarios.run("SalarySlipRecoverEdit", "\"calTableNum\": 2", "\"calTableNum\": 1",
            "{ \"operation\": \"donothing_recover\" }", "{ \"close\": true }");
        // One task gives wording that counts only records.
        assertTrue(closed.logged("text labcollect 您已选择12条核算记录执行工资条回收，其中："));
        assertTrue(closed.logged("returnData {\"isOk\":false}"));
    }
}
