/*
 * Checks the custom pay schedule form, where each lookup is filtered by the previous choice.
 * Groups are filtered by status, enable flag and org, versions by the group's boid, scenes by the
 * version's scene ids and org, and periods by the scene's period type. The schedule then saves and
 * closes.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySchCusEditTest {
    @Test
    void eachLookupFollowsThePreviousChoiceAndSaves() {
        Scenario.Result r = ScenarioFiles.run("p16/PaySchCusEdit");
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_payrollgrp\",\"filters\":\"[status = C and (enable = 1) and (org in [100])]\""));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_payrollgrp\",\"filters\":\"[boid = 5 and (datastatus in [0, 1])]\""));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_payrollscene\",\"filters\":\"[id in [81, 82] and (org in [100])]\""));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsbs_calperiod\",\"filters\":\"[periodtypeid = 91]\""));
        assertTrue(r.logged("hsas_payschcusnewsch: close"));
        // The saved schedule carries period 301 together with its period type 91.
        assertTrue(r.changes.get(0).contains("\"calperiod\":301,\"calperiodtype\":91"));
    }

    @Test
    void changingVersionOrSceneClearsWhatDependsOnIt() {
        // Sets group, version, scene and period, then changes the scene, which clears the period.
        // The test then changes the version through the model, which clears the scene.
        Scenario.Result r = ScenarioFiles.run("p16/PaySchCusEdit", "[ { \"set\": { \"field\": \"payrollgrp\", \"value\": 5 } },"
            + " { \"set\": { \"field\": \"payrollgrpv\", \"value\": 51 } }, { \"set\": { \"field\": \"payrollscene\", \"value\": 81 } },"
            + " { \"set\": { \"field\": \"calperiod\", \"value\": 301 } }, { \"set\": { \"field\": \"payrollscene\", \"value\": 82 } } ]");
        assertNull(r.view.getModel().getValue("calperiod"));
        r.view.getModel().setValue("payrollgrpv", 52);
        assertNull(r.view.getModel().getValue("payrollscene"));
        assertTrue(r.logged("enable calperiod true"));
    }
}
