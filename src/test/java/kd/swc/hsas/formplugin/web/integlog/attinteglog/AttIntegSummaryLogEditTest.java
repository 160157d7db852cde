/*
 * Checks that the summary log edit form opens in view status and pages its rows as 101 and 103
 * with total 2. Opening a row's detail shows item logs filtered by that row's id, and rows show
 * their mapping scheme name.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttIntegSummaryLogEditTest {
    @Test
    void failedRowsArePagedAndDetailOpensTheirItems() {
        Scenario.Result r = ScenarioFiles.run("p13/AttIntegSummaryLogEdit");
        assertTrue(r.logged("status \"VIEW\""));
        assertTrue(r.logged("page 1 entryentity {\"rows\":[101,103],\"total\":2}"));
        assertTrue(r.logged("\"billFormId\":\"hsas_attintegitemlog\",\"filters\":\"[integdetailedlog = 103]\""));
        assertEquals("新方案", r.view.getModel().getEntryEntity("entryentity").get(1).getString("attintegmapscmname"));
    }
}
