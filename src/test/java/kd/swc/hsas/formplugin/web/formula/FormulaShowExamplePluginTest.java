/*
 * Opens the examples page and checks that its grid holds three examples and that the clicked one,
 * a plain sum and a commented conditional, is sent to the viewer.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FormulaShowExamplePluginTest {
    @Test
    void examplesFillTheGridAndTheClickedOneIsShown() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaShowExamplePlugin");
        assertEquals(3, r.view.getModel().getEntryRowCount("entryentity"));
        assertTrue(r.logged("\"value\":\"结果 = SL[基本工资] + SL[岗位工资]\""));
        // Quotes inside the example come through escaped twice, once for the JSON and once for the
        // log text.
        assertTrue(r.logged("\"value\":\"// 绩效工资\\n如果 BS[绩效].[等级] == \\\"A\\\" 那么"));
    }
}
