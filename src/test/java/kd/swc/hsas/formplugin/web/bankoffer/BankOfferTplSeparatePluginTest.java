package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferTplSeparatePluginTest {
    @Test
    void okReturnsSeparatorOnceAndOtherCloseReportsNotOk() {
        Scenario.Result ok = P11Scenarios.run("BankOfferTplSeparatePlugin");
        assertTrue(ok.logged("returnData {\"separate\":\"|\",\"isOk\":true}"));
        assertEquals(1, ok.log.stream().filter(l -> l.contains("returnData")).count());
        Scenario.Result cancel = P11Scenarios.run("BankOfferTplSeparatePlugin",
            sc -> sc.getJSONArray("steps").set(1, JSONObject.parseObject("{ \"close\": true }")));
        assertTrue(cancel.logged("returnData {\"isOk\":false}"));
    }
}
