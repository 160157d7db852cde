package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class CalApproveBillOverViewPluginTest {
    @Test
    void figuresAreComputedFromTasksAndShownWhenTheBarTicks() {
        Scenario.Result r = P11Scenarios.run("CalApproveBillOverViewPlugin");
        assertTrue(r.logged("hsas_approveoverview: progressbar.start progressbarap"));
        assertTrue(r.logged("\"text\":\"人数：3\""));
        assertTrue(r.logged("\"text\":\"应发合计：3000\""));
        assertTrue(r.logged("hsas_approveoverview: progress progressbarap 100"));
    }

    @Test
    void storedFiguresAreReusedWhenNothingChanged() {
        Scenario.Result r = P11Scenarios.run("CalApproveBillOverViewPlugin", sc -> sc.getJSONObject("data")
            .getJSONArray("hsas_approvebill").getJSONObject(0).put("overviewentryentity", com.alibaba.fastjson.JSONArray.parseArray(
                "[ { \"seq\": 1, \"tploverviewid\": 9022, \"overviewvalue\": 12345 } ]")));
        assertTrue(r.logged("\"text\":\"应发合计：12345\""));
        assertTrue(r.logged("progress progressbarap 100"));
    }
}
