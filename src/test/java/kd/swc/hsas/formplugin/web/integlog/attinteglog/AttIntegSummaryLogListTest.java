package kd.swc.hsas.formplugin.web.integlog.attinteglog;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.mvc.list.ListView;

class AttIntegSummaryLogListTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void durationColumnFollowsFailQuantity() throws IOException {
        Scenario.Result r = run("AttIntegSummaryLogList");
        assertTrue(r.logged("columns [batchversionid, operationtype, failquantity, timeconsumedisplay, storepage]"));
        ListView list = (ListView) Host.latest("hsas_attintegsumlog");
        assertEquals("01:02:05", list.getRows().get(0).getString("timeconsumedisplay"));
        assertEquals("25:00:00", list.getRows().get(1).getString("timeconsumedisplay"));
    }
}
