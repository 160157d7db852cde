package kd.swc.hsas.formplugin.web.bizdatatpl;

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

class BizDataUpdateBsedListPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void givenDataDropsItemColumnAndTimeDefault() throws IOException {
        Scenario.Result r = run("BizDataUpdateBsedListPlugin");
        assertTrue(r.logged("columns [dataid, oldbsed, newbsed, modifytime]"));
        assertTrue(r.logged("filter modifytime default null"));
    }
}
