package kd.swc.hsas.formplugin.web.insurancedata;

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

class ChangeWithholdDatePluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void withoutRightNothingGoesBack() throws IOException {
        Scenario.Result r = run("ChangeWithholdDatePlugin");
        assertTrue(r.logged("notification.error 无“社保数据”的“4730fc9f000004ae”权限，请联系管理员。"));
        assertTrue(r.log.stream().noneMatch(l -> l.contains("returnData")));
    }
}
