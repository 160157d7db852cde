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

class BizDataHrImportPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void primaryPositionIsChosenAndEmptyFieldsFilled() throws IOException {
        Scenario.Result r = run("BizDataHrImportPlugin");
        assertTrue(r.logged("\"saved\":[1000001],\"failed\":2,\"option\":{\"skipCheckDataPermission\":\"false\",\"skipCheckSpecialDataPermission\":\"false\"}"));
        assertTrue(r.changes.get(0).contains("\"adminorg\":300,\"assignment\":71,\"bizitem\":5,\"datavalue\":\"8\",\"employee\":51,\"empposorgrel\":61"));
    }
}
