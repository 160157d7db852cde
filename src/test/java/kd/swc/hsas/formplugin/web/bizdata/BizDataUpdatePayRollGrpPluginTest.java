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

class BizDataUpdatePayRollGrpPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void groupPickerFollowsDataRuleAndChoiceGoesBack() throws IOException {
        Scenario.Result r = run("BizDataUpdatePayRollGrpPlugin");
        assertTrue(r.logged("hsas_updatepayrollgroup: showForm bos_list {\"filters\":\"[id in []]\""));
        assertTrue(r.logged("returnData {\"operate\":\"ok\",\"payRollGroupId\":\"82\",\"updateMsg\":\"\",\"payRollGroupNumber\":\"G82\"}"));
    }
}
