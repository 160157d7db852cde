package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferDTextConPluginTest {
    @Test
    void overLongTextIsRefusedThenValidTextReturned() {
        Scenario.Result r = P11Scenarios.run("BankOfferDTextConPlugin");
        assertTrue(r.logged("notification.error 字段取值长度不能超过255。"));
        assertEquals(1, r.log.stream().filter(l -> l.contains("returnData")).count());
        assertTrue(r.logged("returnData CNY"));
    }
}
