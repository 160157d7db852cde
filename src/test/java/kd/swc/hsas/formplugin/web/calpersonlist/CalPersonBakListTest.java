/*
 * Checks the backup list of a task's calculation persons. By default it lists rows 501 and 502 and
 * titles the tab with the task name 一月工资. Once the task rows are removed from the scenario data,
 * it reports that the backup is invalid and view-only, and logs no title.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalPersonBakListTest {
    @Test
    void tabShowsTheTaskNameOrWarnsWhenTheTaskIsGone() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonBakList");
        assertTrue(r.logged("hsas_calpersonbakview[list]: rows [501,502]"));
        assertTrue(r.logged("hsas_calpersonbakview[list]: title 核算名单备份 - 一月工资"));

        JSONObject sc = ScenarioFiles.load("p07/CalPersonBakList");
        sc.getJSONObject("data").remove("hsas_calpayrolltask");
        Scenario.Result gone = Scenario.run(sc);
        assertTrue(gone.logged("notification.error 核算任务已被删除，该备份信息失效，仅供查看。"));
        assertFalse(gone.logged("title"));
    }
}
