package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.mvc.form.FormView;
import kd.swc.hsas.formplugin.web.salarydetailresult.P15Scenarios;

class DisplaySchemeEditPluginTest {
    @Test
    void opensTheStoredScheme() {
        Scenario.Result r = Scenario.run(P15Scenarios.load("DisplaySchemeEditPlugin"));
        assertTrue(((FormView) r.view).getPlugins().get(0) instanceof DisplaySchemeEditPlugin);
        assertEquals("默认方案", r.view.getModel().getValue("name"));
        assertEquals(2, r.view.getModel().getEntryEntity("entryentity").size());
    }
}
