package kd.swc.hsas.formplugin.web.attbizdata.his;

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

class AttBizDataHisListPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void listDropsPanelFiltersAndKeepsToParentsCriteria() throws IOException {
        run("AttBizDataHisPlugin");
        ListView list = (ListView) Host.latest("hsas_attbsdatadetail_his");
        assertEquals(1, list.getRows().size());
        assertEquals(401L, list.getRows().get(0).getLong("id"));
        assertTrue(list.getFilters().toString().contains("empposorgrel.id in [61, 62]"));
        assertTrue(list.getFilters().toString().contains("billstatus in [C, F]"));
    }
}
