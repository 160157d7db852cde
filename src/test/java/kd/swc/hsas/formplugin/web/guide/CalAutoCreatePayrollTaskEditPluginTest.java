/*
 * Runs the guide's auto-create payroll task page and checks that a duplicate name is refused with
 * a field tip before a new name inserts the task and refreshes the task list.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalAutoCreatePayrollTaskEditPluginTest {
    @Test
    void duplicateNameIsRefusedThenANewNameCreatesTheTask() {
        Scenario.Result r = GuideScenarios.run("CalAutoCreatePayrollTaskEditPlugin");
        assertTrue(r.logged("fieldTip name Error 名称“已有任务”已存在，请修改。"));
        assertTrue(r.logged("hsas_caltasklist: refresh"));
        // The inserted task carries the new name, rule version 501 and task status 1.
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calpayrolltask")
            && c.contains("\"name\":\"六月工资\"") && c.contains("\"calrulev\":501") && c.contains("\"taskstatus\":\"1\"")));
    }
}
