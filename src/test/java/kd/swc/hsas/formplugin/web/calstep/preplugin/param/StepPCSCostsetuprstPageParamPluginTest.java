/*
 * Tests the cost structure result page params from the p16 scenario. With the scenario's own task
 * id, opening is cancelled with an error and no child view appears. With task 11 the list is
 * filtered to caltask.id = 11 and receives org 100 and structure key 71.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepPCSCostsetuprstPageParamPluginTest {
    @Test
    void cancelsUntilCostStructureExists() {
        Scenario.Result r = ScenarioFiles.run("p16/StepPCSCostsetuprstPageParamPlugin");
        assertTrue(r.logged("notification.error 暂无数据，请先前往“薪酬成本>成本分摊结构”"));
        // An empty children list shows that the cancel stopped any form from opening.
        assertTrue(r.view.getChildren().isEmpty());
    }

    @Test
    void opensStructureResultsOfTheTask() {
        JSONObject sc = ScenarioFiles.load("p16/StepPCSCostsetuprstPageParamPlugin");
        sc.getJSONObject("params").put("calTaskId", 11L);
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("\"filters\":\"[caltask.id = 11]\""));
        assertTrue(r.logged("\"params\":{\"calTaskId\":11,\"hrOrgId\":100,\"costAllocationPkId\":71}"));
    }
}
