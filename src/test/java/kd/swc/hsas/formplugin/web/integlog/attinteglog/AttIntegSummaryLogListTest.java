/*
 * Checks the summary log list's columns and its duration column, which is shown as hours, minutes
 * and seconds.
 */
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
        // Hours do not wrap at 24, so 25 hours shows as 25:00:00.
        assertEquals("25:00:00", list.getRows().get(1).getString("timeconsumedisplay"));
        Scenario.Result shown = ScenarioFiles.run("p13/AttIntegSummaryLogList-durations");
        // Worked numbers: 00:00:59 is 59 seconds, 02:03:04 is 7384 seconds, and 27:46:40 is 100000
        // seconds. The duration is shown whatever failquantity is, including 0.
        assertTrue(shown.shown("hsas_attintegsumlog[list]: row 31 {\"batchversionid\":\"B031\",\"operationtype\":\"\",\"failquantity\":1,\"timeconsumedisplay\":\"00:00:59\""));
        assertTrue(shown.shown("row 32 {\"batchversionid\":\"B032\",\"operationtype\":\"\",\"failquantity\":4,\"timeconsumedisplay\":\"02:03:04\""));
        assertTrue(shown.shown("row 33 {\"batchversionid\":\"B033\",\"operationtype\":\"\",\"failquantity\":0,\"timeconsumedisplay\":\"27:46:40\""));
    }
}
