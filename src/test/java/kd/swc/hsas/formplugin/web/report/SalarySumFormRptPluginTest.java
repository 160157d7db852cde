/*
 * Runs the salary sum report when it is opened from another page with all query settings in its
 * show parameters. It checks the query, the hidden toolbar and the employee picker filter. It then
 * removes one parameter, or the display scheme, to see the query stopped.
 */
package kd.swc.hsas.formplugin.web.report;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalarySumFormRptPluginTest {
    @Test
    void citedQueryRunsFromTheShowParametersAndLimitsTheEmployeePicker() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalarySumFormRptPlugin"));
        // The task filter caltask.id in [11] comes with the settings, and the picker is limited to
        // admin org 100.
        assertTrue(r.logged("[openway=2, displayscheme=3000000061, isshowtotal=true, calcurrency=1] [caltask.id in [11]]"));
        assertTrue(r.logged("\"queryItemIds\":\"itemsalary_201\""));
        assertTrue(r.logged("hsas_salarysumrpt: rows 2"));
        assertTrue(r.logged("visible toolbarap false"));
        assertTrue(r.logged("filterF7 salaryfilev.employee.name filtergridap [adminorg.id = 100]"));
    }

    @Test
    void citedQueryNeedsEveryParameter() {
        JSONObject sc = ScenarioFiles.load("p15/SalarySumFormRptPlugin");
        sc.getJSONObject("params").remove("isshowtotal");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("message 是否显示总计不能为空。"));
        assertTrue(r.logged("query refused"));
        sc.getJSONObject("params").put("isshowtotal", true);
        // Removing the scheme table leaves the cited scheme id pointing at nothing, so no rows are
        // loaded.
        sc.getJSONObject("data").remove("hsas_salaryrptdisplayschm");
        r = Scenario.run(sc);
        assertTrue(r.logged("message 该显示方案已被删除，请重新选择新的方案。"));
        assertFalse(r.logged("rows"));
    }
}
