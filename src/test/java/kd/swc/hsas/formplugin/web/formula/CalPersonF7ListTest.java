/*
 * Runs the calculation person picker list with an empty step list. It checks that the final log
 * line lists only row 1, so persons of task type two and processed persons are hidden by default.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonF7ListTest {
    @Test
    void hidesPersonsOfTaskTypeTwoAndProcessedStatesByDefault() {
        Scenario.Result r = ScenarioFiles.run("p12/CalPersonF7List", ("[]"));
        // Only the last log line is compared, so the check is on the list as it stands after
        // loading.
        assertEquals("hsas_calpersonf7[list]: rows [1]", r.log.get(r.log.size() - 1));
    }
}
