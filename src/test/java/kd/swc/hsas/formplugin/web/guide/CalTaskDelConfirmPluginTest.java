/*
 * Runs deletion with only undeletable task 12 selected and checks that the confirm page lists it
 * and hides its buttons.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalTaskDelConfirmPluginTest {
    @Test
    void withNoDeletableTaskTheConfirmListsTheSkippedOnesAndOffersNoOk() {
        // The selection becomes task 12 alone and the ok step is dropped.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskDelList", "{ \"select\": [11, 12] }", "{ \"select\": [12] }",
            ",\n             { \"view\": \"hsas_delcaltaskconfirm\", \"operation\": \"donothing_ok\" }", "");
        assertTrue(r.logged("hsas_delcaltaskconfirm: visible close,btnok false"));
        assertTrue(r.logged("当前可删除任务数量为0，无法进行删除。"));
        assertTrue(r.logged("comboItems taskstatus [\"1\",\"2\",\"3\",\"4\",\"5\",\"6\",\"7\",\"8\",\"9\"]"));
        // With zero deletable tasks nothing is written.
        assertTrue(r.changes.isEmpty());
    }
}
