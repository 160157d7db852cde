/*
 * Runs the salary confirm dialog scenario and checks three things: it shows the message passed in,
 * it returns the import option chosen in its steps, and it closes.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryConfirmPluginTest {
    @Test
    void showsTheMessageAndReturnsTheChosenOption() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryConfirmPlugin"));
        assertTrue(r.logged("hsas_salaryconfirm: text message 方案中已有2列，请选择追加还是导入。"));
        assertTrue(r.logged("hsas_salaryconfirm: returnData {\"option\":\"import\"}"));
        assertTrue(r.logged("hsas_salaryconfirm: close"));
    }
}
