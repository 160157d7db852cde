package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class AttIntegSummaryLogListTest {
    @Test
    void durationColumnFollowsFailQuantity() {
        Scenario.Result r = ScenarioFiles.run("p13/AttIntegSummaryLogList");
        assertTrue(r.logged("columns [batchversionid, operationtype, failquantity, timeconsumedisplay, storepage]"));
        ListView list = (ListView) Host.latest("hsas_attintegsumlog");
        assertEquals("01:02:05", list.getRows().get(0).getString("timeconsumedisplay"));
        assertEquals("25:00:00", list.getRows().get(1).getString("timeconsumedisplay"));
    }
}
