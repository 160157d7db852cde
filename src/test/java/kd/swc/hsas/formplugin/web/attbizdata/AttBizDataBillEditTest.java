package kd.swc.hsas.formplugin.web.attbizdata;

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

class AttBizDataBillEditTest {
    static Scenario.Result run(String name) throws IOException {
        return Scenario.run(new String(Files.readAllBytes(Paths.get("scenarios/p13/" + name + ".json")), StandardCharsets.UTF_8));
    }

    @Test
    void amountItemUsesCurrencyPrecisionAndPersonFillsOrg() throws IOException {
        Scenario.Result r = run("AttBizDataBillEdit");
        assertTrue(r.logged("controlMetadata inputdecimalvalue {\"item\":{\"sc\":2,\"pc\":15}}"));
        assertTrue(r.logged("visible bar_modify false"));
        assertEquals(2, r.view.getModel().getEntryEntity("entryentity").size());
        assertEquals(300L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("adminorg")).getLong("id"));
        assertTrue(r.logged("confirm attbizitem 切换后，将清空已填写的值等相关信息。是否切换？"));
        assertTrue(r.logged("controlMetadata inputdecimalvalue {\"item\":{\"sc\":1,\"pc\":14}}"));
    }
}
