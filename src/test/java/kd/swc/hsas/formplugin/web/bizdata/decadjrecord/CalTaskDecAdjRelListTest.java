package kd.swc.hsas.formplugin.web.bizdata.decadjrecord;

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

class CalTaskDecAdjRelListTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void sceneColumnsShowNamesOfEachTask() throws IOException {
        Scenario.Result r = run("CalTaskDecAdjRelList");
        assertTrue(r.logged("cell aftercaltype 1 追加到原任务"));
        assertTrue(r.logged("cell schemeaftercal 1 月度方案"));
        assertTrue(r.log.stream().noneMatch(l -> l.contains("cell aftercaltype 2")));
    }
}
