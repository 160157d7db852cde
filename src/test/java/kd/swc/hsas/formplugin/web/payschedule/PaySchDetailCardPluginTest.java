/*
 * Checks that the pay schedule detail card copies its form parameters into the pay action, period,
 * payroll group and date labels.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySchDetailCardPluginTest {
    @Test
    void copiesParametersIntoLabels() {
        Scenario.Result r = ScenarioFiles.run("p16/PaySchDetailCardPlugin");
        assertTrue(r.logged("text paybizactionname 工资发放"));
        assertTrue(r.logged("text periodname 2024年3月"));
        assertTrue(r.logged("text payrollgrpname 总部核算组"));
        assertTrue(r.logged("text payschdate 2024-03-15"));
    }
}
