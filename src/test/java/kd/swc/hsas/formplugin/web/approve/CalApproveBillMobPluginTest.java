/*
 * Checks the mobile approval bill. When the template has overview entries, a text panel is built
 * into flexpanelap_text with the gross total. When the template's overview entry list is cleared,
 * the overallview panel is hidden.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalApproveBillMobPluginTest {
    @Test
    void overviewPanelIsBuiltOrHidden() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillMobPlugin");
        assertTrue(r.logged("hsas_approvebillmob: controlMetadata flexpanelap_text"));
        assertTrue(r.logged("\"text\":\"应发合计：3000\""));
        Scenario.Result none = ScenarioFiles.run("p11/CalApproveBillMobPlugin", sc -> sc.getJSONObject("data")
            .getJSONArray("hsas_approvebilltpl").getJSONObject(0).getJSONArray("overviewentryentity").clear());
        assertTrue(none.logged("hsas_approvebillmob: visible overallview false"));
    }
}
