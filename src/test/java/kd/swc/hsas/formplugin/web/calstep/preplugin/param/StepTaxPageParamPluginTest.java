/*
 * Tests the tax page params from the p16 scenario. For hsas_taxresult the filter joins belong
 * period 202403 with tax categories 301 and 302, and the tab name appends the task name.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepTaxPageParamPluginTest {
    @Test
    void taxResultListFiltersTaskPeriodAndImportCategories() {
        Scenario.Result r = ScenarioFiles.run("p16/StepTaxPageParamPlugin");
        assertTrue(r.logged("showForm hsas_templatetablist_tax {\"billFormId\":\"hsas_taxresult\","
            + "\"filters\":\"[belongperiod = 202403 and (taxcategory in [301, 302])]\""));
        assertTrue(r.logged("\"tabName\":\"个税扣缴结果列表 - 三月工资核算任务-总部\""));
    }

    @Test
    void otherTargetsAndMissingTask() {
        JSONObject sc = ScenarioFiles.load("p16/StepTaxPageParamPlugin");
        // For hsas_taxpersonrecordquery a standard tab list opens with the task id as the string
        // "11" instead of a filter.
        sc.getJSONObject("page").put("billFormId", "hsas_taxpersonrecordquery");
        assertTrue(Scenario.run(sc).logged("showForm hsbp_standardlist_tab {\"billFormId\":\"hsas_taxpersonrecordquery\","
            + "\"showType\":\"MainNewTabPage\",\"params\":{\"calTaskId\":\"11\"}}"));
        sc.getJSONObject("page").put("billFormId", "hsas_taxresult");
        // Task 99 cannot be found, so the tax result page reports that the task query failed.
        sc.getJSONObject("params").put("calTaskId", 99L);
        assertTrue(Scenario.run(sc).logged("notification.error 当前核算任务信息查询失败。"));
    }
}
