/*
 * Checks that the task relation list fills its scene columns with the names that belong to each
 * task.
 */
package kd.swc.hsas.formplugin.web.bizdata.decadjrecord;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class CalTaskDecAdjRelListTest {
    @Test
    void sceneColumnsShowNamesOfEachTask() {
        Scenario.Result r = ScenarioFiles.run("p13/CalTaskDecAdjRelList");
        // Row 1 gets its after-calculation type.
        assertTrue(r.logged("cell aftercaltype 1 追加到原任务"));
        // Row 1 also gets its scheme name.
        assertTrue(r.logged("cell schemeaftercal 1 月度方案"));
        // No aftercaltype cell may be logged for row 2, so values are filled per task and are not
        // copied across rows.
        assertTrue(r.log.stream().noneMatch(l -> l.contains("cell aftercaltype 2")));
    }
}
