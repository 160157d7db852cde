/*
 * Runs p10/AccumulatorListPlugin, which disables two selected accumulators, and checks that the
 * user is asked to confirm first and that both rows are then stored with enable "0".
 */
package kd.swc.hsas.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AccumulatorListPluginTest {
    @Test
    void disableRunsOnlyAfterTheUserConfirms() {
        Scenario.Result r = ScenarioFiles.run("p10/AccumulatorListPlugin");
        assertTrue(r.logged("confirm disable_acc 选中的2行记录禁用后，将导致累加器不可用。是否继续？"));
        // One stored change for each selected row, ids 1 and 2.
        assertEquals(2, r.changes.size());
        assertTrue(r.changes.stream().allMatch(c -> c.contains("\"enable\":\"0\"")));
        assertTrue(r.logged("operation disable success=true ids=[1, 2]"));
    }
}
