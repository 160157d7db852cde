package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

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

class RecurBizDataUpdateBsedBsledPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void dialogChecksDatesBeforeReturningThem() throws IOException {
        Scenario.Result r = run("RecurBizDataUpdateBsedBsledPlugin");
        assertTrue(r.logged("notification.error “生效日期”和“失效日期”不能都为空。"));
        assertTrue(r.logged("notification.error “生效日期”需小于等于“失效日期”。"));
        assertTrue(r.logged("\"operateType\":\"updatebsedbsled\""));
        assertEquals(2, r.changes.size());
    }
}
