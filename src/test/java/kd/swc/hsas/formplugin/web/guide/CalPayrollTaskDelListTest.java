/*
 * Runs deletion from the task list and checks the confirmed delete and the progress page.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPayrollTaskDelListTest {
    @Test
    void confirmedDeleteRemovesOnlyTheDeletableTaskWithItsPersons() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskDelList");
        // The person row is removed before its task, and task 12 is left untouched.
        assertEquals(List.of("deleted hsas_calperson {\"id\":21}", "deleted hsas_calpayrolltask {\"id\":11}"), r.changes);
        assertTrue(r.logged("showForm hsas_caltaskprocess"));
    }
}
