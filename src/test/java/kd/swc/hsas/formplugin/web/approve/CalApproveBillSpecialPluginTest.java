/*
 * Drives the special-rule setup form through its named scenario, once as loaded and twice with
 * edited steps. The full run checks the filter grid columns, the lookup filter and the view tree
 * nodes. It also checks the move to the second page, the error for a missing agent view and the
 * returned approver and agent rule rows. The edited runs check that a missing condition keeps the
 * form on the first page. They also check that choosing "1" on the radio group hides the agent
 * panel, unchecks its tree and saves no agent rows.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalApproveBillSpecialPluginTest {
    @Test
    void ruleIsBuiltOverTwoPagesAndReturned() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillSpecialPlugin");
        assertTrue(r.logged("filtergrid.columns filtergridap [position.name, hrpi_empjobrel.joblevel.name, hrpi_empjobrel.jobgrade.name]"));
        assertTrue(r.logged("filterGridF7 hrpi_empjobrel.joblevel.name [joblevelscm.iscurrentversion = 1]"));
        assertTrue(r.logged("tree.addNodes apvtreeviewap [9011, 9012, 9013]"));
        assertTrue(r.logged("tab.active tabap secondpage"));
        assertTrue(r.logged("notification.error 请选择代办人审批时需要显示的视图。"));
        assertTrue(r.logged("\"approvespecialruleentity\":[{\"apvspecialschename\":\"发放\",\"apvspecialschentry\":\"9013\"},"
            + "{\"apvspecialschename\":\"明细\",\"apvspecialschentry\":\"9011\"}]"));
        assertTrue(r.logged("\"agentspecialruleentity\":[{\"agespecialschename\":\"汇总\",\"agespecialschentry\":\"9012\"}]"));
    }

    @Test
    void noConditionKeepsFirstPage() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillSpecialPlugin", sc -> {
            // Without a condition, and with only the first two steps kept, the run ends at the
            // next-page attempt. That attempt must be refused with the set-condition error and
            // cancelled, and the second page never appears.
            sc.getJSONObject("params").remove("condition");
            JSONArray steps = sc.getJSONArray("steps");
            while (steps.size() > 2) {
                steps.remove(2);
            }
        });
        assertTrue(r.logged("notification.error 请先设置条件。"));
        assertTrue(r.logged("operation donothing_nextpage cancelled"));
        assertFalse(r.logged("secondpage"));
    }

    @Test
    void sameAgentViewsDropAgentRowsAndSaveWithoutThem() {
        Scenario.Result r = ScenarioFiles.run("p11/CalApproveBillSpecialPlugin", sc -> {
            JSONArray steps = sc.getJSONArray("steps");
            // Step 6 becomes a choice of "1" on radiogroupfield, and steps 7 and 8 are dropped.
            steps.set(6, JSONObject.parseObject("{ \"set\": { \"field\": \"radiogroupfield\", \"value\": \"1\" } }"));
            // Step 8 is removed before step 7 so that index 7 still points at the step it named
            // before any removal.
            steps.remove(8);
            steps.remove(7);
        });
        assertTrue(r.logged("visible ageflexpanelap false"));
        assertTrue(r.logged("tree.uncheck agetreeviewap [9011, 9012, 9013]"));
        assertTrue(r.logged("\"agentspecialruleentity\":[]"));
    }
}
