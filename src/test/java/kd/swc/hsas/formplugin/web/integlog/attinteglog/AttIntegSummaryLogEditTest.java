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

class AttIntegSummaryLogEditTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void failedRowsArePagedAndDetailOpensTheirItems() throws IOException {
        Scenario.Result r = run("AttIntegSummaryLogEdit");
        assertTrue(r.logged("status \"VIEW\""));
        assertTrue(r.logged("page 1 entryentity {\"rows\":[101,103],\"total\":2}"));
        assertTrue(r.logged("\"billFormId\":\"hsas_attintegitemlog\",\"filters\":\"[integdetailedlog = 103]\""));
        assertEquals("新方案", r.view.getModel().getEntryEntity("entryentity").get(1).getString("attintegmapscmname"));
    }
}
