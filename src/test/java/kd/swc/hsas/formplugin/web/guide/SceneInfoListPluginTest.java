/*
 * Checks, through the log of the guide scenario CalPayrollTaskNewEdit, how the payroll scene list
 * is narrowed for payroll group version 51.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class SceneInfoListPluginTest {
    @Test
    void effectiveDateLimitsScenesToTheGroupVersionAndEnabledScenes() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskNewEdit");
        assertTrue(r.logged("\"filters\":\"[payrollgroupv = 51]\""));
        // The list first shows rows 71 and 72, and a later narrowing leaves only row 71, so both
        // log lines must appear.
        assertTrue(r.logged("hsas_payrollgrpschis[list]: rows [71,72]"));
        assertTrue(r.logged("hsas_payrollgrpschis[list]: rows [71]"));
    }
}
