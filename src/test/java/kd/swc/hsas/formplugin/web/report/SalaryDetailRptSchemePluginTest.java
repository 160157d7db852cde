/*
 * Opens the salary detail report scheme form from its stored scenario and checks that its plugin
 * is attached, the form stays open and nothing is logged.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class SalaryDetailRptSchemePluginTest {
    @Test
    void opensWithoutEffects() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailRptSchemePlugin"));
        assertTrue(((FormView) r.view).getPlugins().get(0) instanceof SalaryDetailRptSchemePlugin);
        assertFalse(((FormView) r.view).isClosed());
        assertTrue(r.log.isEmpty());
    }
}
