package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class PaySchDetailCardPluginTest {
    @Test
    void copiesParametersIntoLabels() {
        Scenario.Result r = ScenarioFile.run("PaySchDetailCardPlugin");
        assertTrue(r.logged("text paybizactionname 工资发放"));
        assertTrue(r.logged("text periodname 2024年3月"));
        assertTrue(r.logged("text payrollgrpname 总部核算组"));
        assertTrue(r.logged("text payschdate 2024-03-15"));
    }
}
