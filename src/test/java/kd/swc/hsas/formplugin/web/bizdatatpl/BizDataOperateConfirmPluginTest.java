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

class BizDataOperateConfirmPluginTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void pageOpensOnlyFromTheProduct() throws IOException {
        assertTrue(run("BizDataOperateConfirmPlugin").logged("open.cancelled 非法访问，请从业务页面打开。"));
        Scenario.Result r = run("NonRecurBizDataListPlugin");
        assertTrue(r.logged("hsas_bizdataopconfirm: caption opreason 驳回说明"));
        assertTrue(r.logged("hsas_bizdataopconfirm: notification.tip 请填写驳回说明。"));
        assertTrue(r.logged("hsas_bizdataopconfirm: visible flexpanelap2 true"));
    }
}
