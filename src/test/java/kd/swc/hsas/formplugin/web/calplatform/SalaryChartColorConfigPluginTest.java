/*
 * Tests that clicking a colour only returns that item name and colour. The run logs exactly two
 * lines.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryChartColorConfigPluginTest {
    @Test
    void returnsClickedColourOnly() {
        Scenario.Result r = ScenarioFiles.run("p16/SalaryChartColorConfigPlugin");
        assertTrue(r.logged("returnData {\"itemname\":\"sum-totalsalary\",\"color\":\"#73d13d\"}"));
        assertEquals(2, r.log.size());
    }
}
