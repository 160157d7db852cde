/*
 * Checks the multi-side salary file panel. Its embedded history list is filtered to earlier
 * versions of business object 1, both with and without hiding datastatus -2, and its data-status
 * label shows the discarded text in colour #999999.
 */
package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SidebarPagesTest {
    @Test
    void multiSideEmbedsHistoryAndShowsDeletedOnRequest() {
        Scenario.Result r = ScenarioFiles.run("p09/SalaryFileMultiSidePlugin");
        // The first filter hides datastatus -2 rows. The second drops that clause, which is how
        // deleted rows are shown on request.
        assertTrue(r.logged("\"filters\":\"[boid = 1 and (iscurrentversion = 0) and (datastatus != -2)]\",\"showType\":\"InContainer\""));
        assertTrue(r.logged("\"filters\":\"[boid = 1 and (iscurrentversion = 0)]\",\"showType\":\"InContainer\""));
    }

    @Test
    void dataStatusLabelShowsDiscarded() {
        assertTrue(ScenarioFiles.run("p09/MultiSideDataStatusControlPlugin").logged("\"name\":\"已废弃\",\"fc\":\"#999999\""));
    }
}
