package kd.swc.hsas.formplugin.web.bizdata;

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

class BizDataHrExportPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void employeeCellsAreFilledAndSystemItemsLeftOut() throws IOException {
        Scenario.Result r = run("BizDataHrExportPlugin");
        assertTrue(r.logged("export: refBd hsbs_bizitem [\"BI05\"]"));
        assertTrue(r.logged("export: row 1 [\"E051\",\"张三\",\"BI05\",\"8\"]"));
        assertTrue(r.logged("export: row 2 [\"E052\",\"李四\",\"BI05\",\"6\"]"));
    }
}
