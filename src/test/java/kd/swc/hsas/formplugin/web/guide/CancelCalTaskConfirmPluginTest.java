/*
 * Runs the cancel-calculation confirm page and checks that calculated persons roll back and
 * progress shows, and that a task with nothing calculated shows only a notice.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CancelCalTaskConfirmPluginTest {
    @Test
    void rollBackReturnsCalculatedPersonsToUncalculatedAndShowsProgress() {
        Scenario.Result r = GuideScenarios.run("CancelCalTaskConfirmPlugin");
        assertTrue(r.logged("hsas_cancelcaltaskconfirm: visible cancel,cancelcal,cancancelcal true"));
        assertTrue(r.logged("showForm hsas_cancelcalprogress"));
        assertTrue(r.logged("\"cancelCount\":1"));
        // Person 21 returns to calstatus 1 with calmainid 0 and an empty entry.
        assertTrue(r.changes.contains("updated hsas_calperson {\"calmainid\":0,\"calstatus\":\"1\",\"caltask\":11,\"entryentity\":[],\"id\":21}"));
    }

    @Test
    void taskWithNothingCalculatedShowsTheNoticeOnly() {
        // The person is marked uncalculated and the cancelcal step is dropped.
        Scenario.Result r = GuideScenarios.run("CancelCalTaskConfirmPlugin", "\"calstatus\": \"4\" },\n", "\"calstatus\": \"1\" },\n",
            ",\n             { \"view\": \"hsas_cancelcaltaskconfirm\", \"operation\": \"donothing_cancelcal\" }", "");
        // With nothing to roll back, only the notice panels show.
        assertTrue(r.logged("hsas_cancelcaltaskconfirm: visible buttonap,flexpanelap1 true"));
    }
}
