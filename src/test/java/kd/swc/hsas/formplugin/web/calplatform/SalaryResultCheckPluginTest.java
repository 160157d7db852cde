/*
 * Drives the salary result check panel through the p16/SalaryResultCheckPlugin scenario and checks
 * the host log and the page cache. Two tests load the scenario JSON, edit it (adding check items,
 * or removing the scheme and the steps) and then pass it to Scenario.run, so every edit has to be
 * made before that call.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryResultCheckPluginTest {
    @Test
    void countsFlaggedPersonsPerItemAndTask() {
        Scenario.Result r = ScenarioFiles.run("p16/SalaryResultCheckPlugin");
        assertTrue(r.logged("\"params\":{\"itemid\":2,\"index\":2,\"itemmap\":{1:\"实发工资为负数\",2:\"应发工资较上期波动...\"}}"));
        assertTrue(r.logged("visible item_3 false"));
        assertTrue(r.logged("text checktype 高阶检核"));
        // The cache entry "data" maps each item id to a list of task entries. Item 1 flags persons
        // 501, 502 and 503 in task 11, so its count is 3; item 2 has a count of 1.
        String data = r.view.getPageCache().get("data");
        assertTrue(data.contains("1:[{\"count\":3,\"itemName\":\"实发工资为负数\",\"personList\":[501,502,503],\"taskid\":11}]"), data);
        assertTrue(data.contains("2:[{\"count\":1,"), data);
    }

    @Test
    void nextPageCarriesTheItemMapWithLongKeysInOrder() {
        JSONObject sc = ScenarioFiles.load("p16/SalaryResultCheckPlugin");
        JSONArray items = sc.getJSONObject("data").getJSONArray("hsas_resultcheckscheme").getJSONObject(0).getJSONArray("valueentry");
        // The ids are appended out of numeric order (7, 4, 6, 5) so the test can tell insertion
        // order from sorting; each one has workbenchshow true.
        for (long id : new long[] {7, 4, 6, 5}) {
            items.add(new JSONObject().fluentPut("itemid", id).fluentPut("itemname", "检查项" + id).fluentPut("workbenchshow", true));
        }
        // Replacing the steps with a single checknextpage click leaves that click as the only step
        // behind the logged params.
        sc.put("steps", JSONArray.parseArray("[ { \"click\": \"checknextpage\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        // After one next-page click the params point at item 5 with index 1. The itemmap lists 1
        // and 2, then 7, 4, 6 and 5 in the order they were added, not sorted.
        assertTrue(r.logged("\"params\":{\"itemid\":5,\"index\":1,\"itemmap\":{1:\"实发工资为负数\",2:\"应发工资较上期波动...\",7:\"检查项7\",4:\"检查项4\",6:\"检查项6\",5:\"检查项5\"}}"));
        // The itemmap is read back from child view 5. Its keys must come back as Long values, in
        // the same order as the log line.
        Map<?, ?> itemMap = (Map<?, ?>) r.view.getChildren().get(5).getFormShowParameter().getCustomParam("itemmap");
        assertEquals(Arrays.asList(1L, 2L, 7L, 4L, 6L, 5L), new ArrayList<>(itemMap.keySet()));
    }

    @Test
    void noSchemeHidesThePanel() {
        JSONObject sc = ScenarioFiles.load("p16/SalaryResultCheckPlugin");
        // Without the scheme data and with no steps, the panel hides item_1 and disables the
        // next-page button.
        sc.getJSONObject("data").remove("hsas_resultcheckscheme");
        sc.remove("steps");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("visible item_1 false"));
        assertTrue(r.logged("enable checknextpage false"));
    }
}
