/*
 * Runs calculation of a task from the task list: confirmation, progress page, person status and
 * inserted calculation records, and a rejected task that has no persons.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPayrollTaskCalListTest {
    /**
     * The exact text of the startcal step in the scenario JSON, so that replacing it with an empty
     * string drops that step.
     */
    static final String STARTCAL = ",\n             { \"view\": \"hsas_singlecaltaskconfirm\", \"operation\": \"startcal\" }";

    @Test
    void calculatingOneTaskConfirmsThenOpensProgressAndCalculatesItsPersons() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList");
        assertTrue(r.logged("showForm hsas_singlecaltaskconfirm"));
        assertTrue(r.logged("showForm hsas_caltaskcalprocess"));
        // Person 21 ends with calstatus 4.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"calstatus\":\"4\"") && c.contains("\"id\":21")));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calrecord")));
    }

    @Test
    void createdTaskWithoutPersonsIsRejected() {
        // Selecting task 12 instead of 11 picks a task without salary files, and the confirmation
        // never opens.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList", "{ \"select\": [11] }", "{ \"select\": [12] }", STARTCAL, "");
        assertTrue(r.logged("notification.tip T002：核算任务未添加薪资档案，不能进行计算操作。"));
        assertFalse(r.logged("showForm hsas_singlecaltaskconfirm"));
    }
}
