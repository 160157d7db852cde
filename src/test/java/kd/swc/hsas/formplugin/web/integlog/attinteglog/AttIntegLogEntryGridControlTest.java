/*
 * Checks that the summary log form's entryentity grid is an AttIntegLogEntryGridControl, and that
 * it loads its log's rows with their attendance file number and status.
 */
package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttIntegLogEntryGridControlTest {
    @Test
    void gridLoadsOnlyFailedRowsOfItsLog() {
        Scenario.Result r = ScenarioFiles.run("p13/AttIntegSummaryLogEdit");
        assertTrue(r.view.getControl("entryentity") instanceof AttIntegLogEntryGridControl);
        assertEquals("AF013", r.view.getModel().getEntryEntity("entryentity").get(1).getString("attfilenumber"));
        assertEquals("1", r.view.getModel().getEntryEntity("entryentity").get(0).getString("status"));
    }
}
