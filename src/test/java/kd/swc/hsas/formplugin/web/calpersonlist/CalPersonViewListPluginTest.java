/*
 * Checks the header, filters and buttons of the calculation person list for task 11. The default
 * run must show the period 2024-01 and times 2, and set the calstatus default filter. It must
 * disable the delete counter, hide the approve buttons and open the pending refresh list. Other
 * tests deny rights through the scenario's deny list, switch to the result page, follow header
 * links and open the view switch.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonViewListPluginTest {
    @Test
    void headerCountersAndPendingListOfTheTask() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonViewListPlugin");
        assertTrue(r.logged("hsas_calperson[list]: text calperiodvalue 2024-01 第2次"));
        assertTrue(r.logged("filter calstatus default [\"6\"]"));
        // the status default filters the first load: only the failed person is shown, and marked
        assertTrue(r.logged("hsas_calperson[list]: rows [102]"));
        assertTrue(r.logged("cellStyle billlistap [\"calstatus#0:#FF0000\"]"));
        assertTrue(r.logged("enable deletecount false"));
        assertTrue(r.logged("visible approve,createapprove false"));
        // The refresh list receives files 201 and 202 to add, 203 to update and an empty delete
        // list, with click type 1.
        assertTrue(r.logged("showForm bos_listf7 {\"billFormId\":\"hsas_calrefreshlist\",\"showType\":\"Modal\",\"params\":{\"calTaskId\":11,"
            + "\"addFileHisIds\":[201,202],\"updateFileIds\":[203],\"delFileIds\":[],\"clickType\":\"1\""));
    }

    @Test
    void exportWithoutDataRightsIsRefused() {
        JSONObject sc = ScenarioFiles.load("p07/CalPersonViewListPlugin");
        // With this entry denied, the first export with nothing selected must report no data. The
        // second export, with 101 selected, must fail the data rule check.
        sc.put("deny", new String[] {"hsas_calperson/4730fc9f000004ae"});
        sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[{\"operation\": \"exportlist\"}, {\"select\": [101]},"
            + " {\"operation\": \"exportlist\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.tip 暂无数据可导出。"));
        assertTrue(r.logged("notification.error 很抱歉，您没有“导出”“核算名单”的数据规则权限，请联系管理员。"));
    }

    @Test
    void resultPageTakesTheResultTitleAndHidesTheBusinessButtons() {
        JSONObject sc = ScenarioFiles.load("p07/CalPersonViewListPlugin");
        // pageType salaryDetailResultPage turns the list into the result page. It gets the 薪资明细结果
        // title and the result template label, hides the business buttons and sets no counters.
        sc.getJSONObject("params").put("pageType", "salaryDetailResultPage");
        sc.put("steps", new com.alibaba.fastjson.JSONArray());
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("title 薪资明细结果 - 一月工资"));
        assertTrue(r.logged("text changeviewlabel 切换结果模板"));
        assertTrue(r.logged("visible addcalperson,calpersonexport,viewcalresult,flexpanelap4,flexpanelap11 false"));
        assertFalse(r.logged("text addcount"));
    }

    @Test
    void headerLinksOpenTheTaskOrStopWhenItIsGone() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonViewListPlugin", "[{\"click\": \"caltasknumber\"}]");
        assertTrue(r.logged("showForm hsas_calpayrolltaskmodify {\"pkId\":11,\"showType\":\"Modal\",\"params\":{\"from\":\"hsas_calpayrolltask\"}}"));
        JSONObject sc = ScenarioFiles.load("p07/CalPersonViewListPlugin");
        sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[{\"click\": \"calrulenumber\"}]"));
        // With this entry denied, clicking the rule number must show a message and never open the
        // rule form.
        sc.put("deny", new String[] {"hsas_calrule/0=KX5+QZ1K6A"});
        Scenario.Result denied = Scenario.run(sc);
        assertTrue(denied.logged("message 无“计算规则查看历史”的操作权限，请联系管理员。"));
        assertFalse(denied.logged("showForm hsas_calrulemodify"));
    }

    @Test
    void viewSwitchOffersOnlyEnabledViewsOfTheTasksCountry() {
        JSONObject sc = ScenarioFiles.load("p07/CalPersonViewListPlugin");
        JSONObject data = sc.getJSONObject("data");
        // Task 11 now belongs to payroll group 61 of country 7 and org 100.
        data.put("hsas_payrollgrp", com.alibaba.fastjson.JSON.parseArray("[{\"id\": 61, \"number\": \"G01\", \"country\": 7, \"org\": 100}]"));
        data.getJSONArray("hsas_calpayrolltask").getJSONObject(0).put("payrollgroup", JSONObject.parseObject("{\"entity\": \"hsas_payrollgrp\", \"id\": 61}"));
        // Only view 1 is enabled and of country 7. View 2 has country 8 and view 3 is disabled, so
        // the switch must list row 1 alone.
        data.put("hsas_callistview", com.alibaba.fastjson.JSON.parseArray("[{\"id\": 1, \"country\": 7, \"areatype\": \"2\", \"status\": \"C\", \"enable\": \"1\", \"createorg\": 100},"
            + " {\"id\": 2, \"country\": 8, \"areatype\": \"2\", \"status\": \"C\", \"enable\": \"1\", \"createorg\": 100},"
            + " {\"id\": 3, \"country\": 0, \"areatype\": \"1\", \"status\": \"C\", \"enable\": \"0\", \"createorg\": 100}]"));
        sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[{\"click\": \"changeview\"}]"));
        assertTrue(Scenario.run(sc).logged("hsas_callistview[list]: rows [1]"));
    }
}
