/*
 * Opens the preview page and checks that passed content is shown read-only in the viewer, while
 * the page with no params sends the viewer no data at all.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FormulaShowPreviewPluginTest {
    @Test
    void contentIsShownReadOnlyAndNothingWithoutIt() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaShowPreviewPlugin");
        assertTrue(r.logged("\"method\":\"setValue\",\"readOnly\":\"true\",\"value\":\"如果 SP[出勤天数] >= 22 那么\\n    结果 = 500\\n结束如果\""));
        // Removing params leaves no content, so no data call may be logged.
        Scenario.Result empty = ScenarioFiles.run("p12/FormulaShowPreviewPlugin", sc -> sc.remove("params"));
        assertFalse(empty.logged("data formulapreview"));
    }
}
