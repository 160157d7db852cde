/*
 * Tests the salary detail page params from the p16 scenario. The person list opens for the task,
 * and the task's default result template id is cached in the SWC app cache under the opened page
 * id plus _calResultTplCache. The cache is read after the run, using the page id of the first
 * child view.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import kd.swc.hsbp.common.cache.SWCAppCache;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepSalaryDetailPageParamPluginTest {
    @Test
    void cachesDefaultTemplateAndOpensResultList() {
        // Adding person 4101 of task 11 gives the opened list a row to show.
        Scenario.Result r = ScenarioFiles.run("p16/StepSalaryDetailPageParamPlugin", sc -> sc.getJSONObject("data")
            .put("hsas_calperson", com.alibaba.fastjson.JSON.parseArray("[ { \"id\": 4101, \"caltask\": 11, \"name\": \"周一\" } ]")));
        assertTrue(r.logged("showForm hsas_calpersonlist {\"billFormId\":\"hsas_calperson\""));
        // the operation columns show their operations, so the page opens on its persons
        assertTrue(r.logged("hsas_calperson[list]: rows [4101]") && r.logged("title 薪资明细结果 - 三月工资核算任务-总部"));
        String pageId = r.view.getChildren().get(0).getPageId();
        // For task 11 the cached template id is 92, stored as a string.
        assertEquals("92", SWCAppCache.get("hsas_calresulttpl_appcache").get(pageId + "_calResultTplCache", String.class));
    }

    @Test
    void cachesZeroWhenTaskHasNoPayrollGroup() {
        JSONObject sc = ScenarioFiles.load("p16/StepSalaryDetailPageParamPlugin");
        // Task 12 has no payroll group, so the string "0" is cached under the page key.
        sc.getJSONObject("params").put("calTaskId", 12L);
        Scenario.Result r = Scenario.run(sc);
        String pageId = r.view.getChildren().get(0).getPageId();
        assertEquals("0", SWCAppCache.get("hsas_calresulttpl_appcache").get(pageId + "_calResultTplCache", String.class));
    }
}
