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

class AttBizDataHisPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void searchOpensThenRefreshesHistoryAndChecksCriteria() throws IOException {
        Scenario.Result r = run("AttBizDataHisPlugin");
        assertTrue(r.logged("showForm hsas_listtpl {\"billFormId\":\"hsas_attbsdatadetail_his\",\"showType\":\"InContainer\"}"));
        assertTrue(r.logged("hsas_attbsdatadetail_his[list]: operation refresh success=true"));
        assertTrue(r.logged("跨度应小于或等于1年。"));
        assertTrue(r.logged("notification.error 维护查询条件：“人员”，“所属年月”。"));
    }
}
