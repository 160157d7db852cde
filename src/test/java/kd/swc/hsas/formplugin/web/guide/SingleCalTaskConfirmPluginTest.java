/*
 * Drives the CalPayrollTaskCalList guide scenario to check the single-task calculation confirm
 * dialog: what it returns to its caller, that it closes, and which records it writes. The second
 * test passes in its own data rows and steps, then checks how the mode chosen for each calculation
 * state decides which persons are calculated and which records change.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class SingleCalTaskConfirmPluginTest {
    @Test
    void startingCalculationReturnsTaskPersonCountsAndRecordsTheRun() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList");
        assertTrue(r.logged("hsas_singlecaltaskconfirm: returnData"));
        // The returned taskInfo must map task 11 to 2.
        assertTrue(r.logged("\"taskInfo\":{11:2}"));
        assertTrue(r.logged("hsas_singlecaltaskconfirm: close"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calversion")));
    }

    @Test
    void aStateGroupWhoseModeIsNoneStaysUncalculated() {
        // Template for one step that sets a field on the confirm dialog. The trailing comma and
        // space let several formatted steps be joined into one JSON list.
        String mode = "{ \"view\": \"hsas_singlecaltaskconfirm\", \"set\": { \"field\": \"%s\", \"value\": \"%s\" } }, ";
        // Two salary-file-32 rows are passed with calstatus 1 and 7. After startcal, the modes are
        // set to 0 for the uncalculated, partially calculated and calculated states and to 3 for
        // the error state, and then the dialog is confirmed.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList", "\"salaryfile\": 32, \"calmainid\": 0, \"calstatus\": \"1\"",
            "\"salaryfile\": 32, \"calmainid\": 0, \"calstatus\": \"7\"", "{ \"view\": \"hsas_singlecaltaskconfirm\", \"operation\": \"startcal\" }",
            String.format(mode, "uncalstate", "0") + String.format(mode, "partialcaledstate", "0") + String.format(mode, "caledstate", "0")
                + String.format(mode, "errorstate", "3") + "{ \"view\": \"hsas_singlecaltaskconfirm\", \"operation\": \"confirm\" }");
        assertTrue(r.logged("\"calCount\":1,"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calrecord") && c.contains("\"calcount\":1,")));
        // A change for id 22 with calstatus 4 must exist, and no change may mention id 21.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"calstatus\":\"4\"") && c.contains("\"id\":22,")));
        assertFalse(r.changes.stream().anyMatch(c -> c.contains("\"id\":21,")));
    }
}
