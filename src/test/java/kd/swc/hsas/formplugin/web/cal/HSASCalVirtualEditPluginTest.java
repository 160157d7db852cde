package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P14Scenarios;

class HSASCalVirtualEditPluginTest {
    @Test
    void pageSavesThroughInheritedHandling() {
        Scenario.Result r = P14Scenarios.run("HSASCalVirtualEditPlugin");
        assertTrue(r.view.getPlugins().get(0) instanceof HSASCalVirtualEditPlugin);
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"name\":\"虚拟\",\"number\":\"V01\""));
    }

    @Test
    void displaySettingPageSavesTheOpenedRow() {
        Scenario.Result r = P14Scenarios.run("HSASDisplaySettingEdit");
        assertTrue(r.view.getPlugins().get(0) instanceof HSASDisplaySettingEdit);
        assertEquals("updated hsas_displaysetting {\"id\":3,\"name\":\"默认显示\",\"number\":\"D01\"}", r.changes.get(0));
    }
}
