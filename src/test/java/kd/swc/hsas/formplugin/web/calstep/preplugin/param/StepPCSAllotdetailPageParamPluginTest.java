/*
 * Tests the cost allocation detail page params from the p16 scenario. The list is filtered by task
 * id and receives the task id, the task name and allocation key 61. Edited copies of the scenario
 * cover a task with no allocation task and a long task name.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepPCSAllotdetailPageParamPluginTest {
    @Test
    void opensDetailsOfTheTaskAllocation() {
        Scenario.Result r = ScenarioFiles.run("p16/StepPCSAllotdetailPageParamPlugin");
        assertTrue(r.logged("\"filters\":\"[caltask.id = 11]\""));
        assertTrue(r.logged("\"params\":{\"calTaskId\":11,\"calTaskName\":\"三月工资核算任务-总部\",\"costAllocationPkId\":61}"));
    }

    @Test
    void cancelsWithoutAllocationTaskAndShortensLongNames() {
        JSONObject sc = ScenarioFiles.load("p16/StepPCSAllotdetailPageParamPlugin");
        // Task 13 has no allocation task, so opening is cancelled with an error that points to the
        // cost allocation task page.
        sc.getJSONObject("params").put("calTaskId", 13L);
        assertTrue(Scenario.run(sc).logged("notification.error 暂无数据，请先前往“薪酬成本>成本分摊>成本分摊任务”"));
        sc = ScenarioFiles.load("p16/StepPCSAllotdetailPageParamPlugin");
        // A fifteen-character task name is passed on as those fifteen characters followed by
        // "...".
        sc.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("name", "一二三四五六七八九十一二三四五");
        assertTrue(Scenario.run(sc).logged("\"calTaskName\":\"一二三四五六七八九十一二三四五...\""));
    }
}
