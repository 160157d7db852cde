/*
 * Checks the calculation detail page. It shows the version text, a failed count of 3 split by
 * stage, and failed rows 51 to 53 only, and it opens the version list in a new tab.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalDetailEditTest {
    @Test
    void showsCountsFailedStagesAndOnlyThisRecordsFailedRows() {
        Scenario.Result r = ScenarioFiles.run("p14/CalDetailEdit");
        assertTrue(r.logged("text calversionnol V2.1"));
        assertTrue(r.logged("失败<span style = 'color:#ff0000'>3</span>条"));
        // Parse 1, fetch 0 and calculation 2 add up to the 3 failed shown above.
        assertTrue(r.logged("解析失败：<span style = 'color:#ff0000'>1</span>条，取数失败：<span style = 'color:#ff0000'>0</span>条，"
            + "计算失败：<span style = 'color:#ff0000'>2</span>条"));
        assertTrue(r.logged("rows caldetaillist [51,52,53]"));
        // The version number V2.1 is what the version list receives as its parameter.
        assertTrue(r.logged("showForm hsas_calversionlist {\"showType\":\"MainNewTabPage\",\"params\":{\"calversionno\":\"V2.1\"}}"));
    }
}
