/*
 * Opens the display scheme edit form from its stored scenario and checks that the plugin is
 * attached and that the stored scheme's name and its two entry rows are loaded into the model.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class DisplaySchemeEditPluginTest {
    @Test
    void opensTheStoredScheme() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/DisplaySchemeEditPlugin"));
        assertTrue(((FormView) r.view).getPlugins().get(0) instanceof DisplaySchemeEditPlugin);
        assertEquals("默认方案", r.view.getModel().getValue("name"));
        assertEquals(2, r.view.getModel().getEntryEntity("entryentity").size());
    }
}
