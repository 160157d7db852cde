/*
 * Runs the task confirmation page and checks its buttons and that only tasks with operable persons
 * are passed on to calculation.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalTaskConfirmPluginTest {
    @Test
    void onlyTasksWithOperablePersonsGoOnToCalculation() {
        Scenario.Result r = GuideScenarios.run("CalTaskConfirmPlugin");
        assertTrue(r.logged("hsas_caltaskconfirm: visible cancel,startcal,cancal true"));
        assertTrue(r.logged("hsas_caltaskconfirm: visible prorationevent false"));
        // The passed-on info lists only task 11.
        assertTrue(r.logged("\"taskInfo\":{11:2}"));
        // Person 23 is never written.
        assertFalse(r.changes.stream().anyMatch(c -> c.contains("\"id\":23")));
    }
}
