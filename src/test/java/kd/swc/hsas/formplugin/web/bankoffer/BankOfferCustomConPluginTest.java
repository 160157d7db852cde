package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferCustomConPluginTest {
    @Test
    void okReturnsChosenFieldAndPreselectsGivenOne() {
        Scenario.Result r = P11Scenarios.run("BankOfferCustomConPlugin");
        assertTrue(r.logged("returnData {\"fetchpath\":\"bankcard.name\",\"name\":\"户名\",\"id\":2}"));
        Scenario.Result pre = P11Scenarios.run("BankOfferCustomConPlugin", sc -> {
            sc.getJSONObject("params").put("fieldselect", "1");
            sc.getJSONArray("steps").remove(0);
        });
        assertTrue(pre.logged("\"name\":\"账号\",\"id\":1"));
    }
}
