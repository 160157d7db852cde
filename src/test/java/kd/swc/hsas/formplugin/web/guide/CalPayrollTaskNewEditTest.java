/*
 * Opens the new task page and checks the summary and save, then that a discarded task refuses
 * modify.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPayrollTaskNewEditTest {
    @Test
    void savingACreatedTaskKeepsItAndShowsItsSummary() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskNewEdit");
        assertTrue(r.logged("text summarylabel 核算人数：0，已计算：0"));
        assertTrue(r.logged("hsas_calpayrolltask: operation save success=true ids=[11]"));
        // Passes on an update of the task with calcount 1 or with id 11.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("updated hsas_calpayrolltask") && c.contains("\"calcount\":\"1\"")
            || c.startsWith("updated hsas_calpayrolltask") && c.contains("\"id\":11")));
    }

    @Test
    void discardedTaskCannotBeModified() {
        // Task 12 is opened instead of 11, and the save step becomes modify.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskNewEdit", "\"pkId\": 11", "\"pkId\": 12",
            "{ \"operation\": \"save\" }", "{ \"operation\": \"modify\" }");
        assertTrue(r.logged("notification.tip 任务已废弃，无法修改。"));
        assertTrue(r.logged("operation modify cancelled"));
    }
}
