/*
 * Runs the ImportTaskGuideBillEdit scenario and checks that the bill form cancels its own opening
 * and ends up closed instead of being shown.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ImportTaskGuideBillEditTest {
    @Test
    void theBillNeverOpens() {
        Scenario.Result r = ScenarioFiles.run("p04/ImportTaskGuideBillEdit");
        assertTrue(r.logged("hsas_importtaskguidebilledit: open.cancelled"));
        assertTrue(r.view.isClosed());
    }
}
