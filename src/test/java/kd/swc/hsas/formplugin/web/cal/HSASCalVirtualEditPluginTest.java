/*
 * Checks that two edit pages save through their plugins. The virtual page writes one change with
 * its name and number, and the display setting page updates row 3, the row that was opened.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASCalVirtualEditPluginTest {
    @Test
    void pageSavesThroughInheritedHandling() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalVirtualEditPlugin");
        assertTrue(r.view.getPlugins().get(0) instanceof HSASCalVirtualEditPlugin);
        // The run writes exactly one change, the saved virtual record.
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"name\":\"虚拟\",\"number\":\"V01\""));
    }

    @Test
    void displaySettingPageSavesTheOpenedRow() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASDisplaySettingEdit");
        assertTrue(r.view.getPlugins().get(0) instanceof HSASDisplaySettingEdit);
        // The whole change string is compared, so any extra saved field fails the test.
        assertEquals("updated hsas_displaysetting {\"id\":3,\"name\":\"默认显示\",\"number\":\"D01\"}", r.changes.get(0));
    }
}
