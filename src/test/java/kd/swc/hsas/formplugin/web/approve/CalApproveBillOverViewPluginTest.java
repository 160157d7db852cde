/*
 * Runs the approval overview form, which works out its figures from the bill's tasks while a
 * progress bar runs. It shows them as text once the bar reaches 100.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalApproveBillOverViewPluginTest {
    @Test
    void figuresAreComputedFromTasksAndShownWhenTheBarTicks() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillOverViewPlugin");
        assertTrue(r.logged("hsas_approveoverview: progressbar.start progressbarap"));
        assertTrue(r.logged("\"text\":\"人数：3\""));
        assertTrue(r.logged("\"text\":\"应发合计：3000\""));
        // The salary detail report yields three rows, matching the person count of 3.
        assertTrue(r.logged("hsas_salarydetailrpt_inh: rows 3"));
        assertTrue(r.logged("hsas_approveoverview: progress progressbarap 100"));
    }

    @Test
    void storedFiguresAreReusedWhenNothingChanged() {
        // A stored overview value of 12345 for template item 9022 is shown as it is, in place of
        // the 3000 computed in the first test.
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillOverViewPlugin", sc -> sc.getJSONObject("data")
            .getJSONArray("hsas_approvebill").getJSONObject(0).put("overviewentryentity", com.alibaba.fastjson.JSONArray.parseArray(
                "[ { \"seq\": 1, \"tploverviewid\": 9022, \"overviewvalue\": 12345 } ]")));
        assertTrue(r.logged("\"text\":\"应发合计：12345\""));
        assertTrue(r.logged("progress progressbarap 100"));
    }
}
