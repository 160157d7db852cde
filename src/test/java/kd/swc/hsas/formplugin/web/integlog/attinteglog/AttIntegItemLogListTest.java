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

class AttIntegItemLogListTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void withdrawHidesColumnsAndReasonShowsText() throws IOException {
        Scenario.Result r = run("AttIntegItemLogList");
        assertTrue(r.logged("columns [bizitem.number, bizitem.name, bsed, reason]"));
        ListView list = (ListView) Host.latest("hsas_attintegitemlog");
        assertEquals("业务项目不存在或未启用", list.getRows().get(0).getString("reason"));
        assertEquals("", list.getRows().get(1).getString("reason"));
    }
}
