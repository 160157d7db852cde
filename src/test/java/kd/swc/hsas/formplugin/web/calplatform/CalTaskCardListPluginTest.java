/*
 * Tests the card list of payroll tasks on the calculation platform. Visible tasks are shown two
 * per card page, with paging controls. On the last page, the unused card is hidden. The parent
 * page's cache records whether a temporary task is present. A missing filter value or no permitted
 * tasks leads to a message instead of cards.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalTaskCardListPluginTest {
    @Test
    void pagesVisibleTasksTwoPerCard() {
        Scenario.Result r = ScenarioFiles.run("p16/CalTaskCardListPlugin");
        // Task 12's card carries the follow-status setting of the scenario.
        assertTrue(r.logged("\"params\":{\"taskId\":12,\"followstatus\":\"[\\\"calstatus-3\\\"]\"}"));
        // Two pages in total. On page 2, task 13 appears and card task_1 is hidden, so that page
        // holds a single task.
        assertTrue(r.logged("clientProperty totolpage.text 2"));
        assertTrue(r.logged("\"params\":{\"taskId\":13,"));
        assertTrue(r.logged("visible task_1 false"));
        assertTrue(r.logged("clientProperty pagenum.text 2"));
        // Tasks 14 and 15 never get a card.
        assertFalse(r.logged("\"taskId\":14") || r.logged("\"taskId\":15"));
        assertEquals("false", Host.view(r.view.getFormShowParameter().getParentPageId()).getPageCache().get("isContainTempTask"));
        assertTrue(r.logged("showForm hsas_followstatuscfg {\"showType\":\"Modal\"}"));
    }

    @Test
    void emptyFiltersOrNoTasksShowMessagePage() {
        JSONObject sc = ScenarioFiles.load("p16/CalTaskCardListPlugin");
        sc.remove("steps");
        // Removing calperiod from the filter row leaves a filter without a value, so the
        // empty-page message is shown in the container.
        sc.getJSONObject("data").getJSONArray("hsas_caltaskcardlist").getJSONObject(0).remove("calperiod");
        assertTrue(Scenario.run(sc).logged("showForm hsas_emptypage {\"showType\":\"InContainer\",\"params\":{\"message\":\"暂无数据，请确保所有筛选条件有值。\"}}"));
        sc = ScenarioFiles.load("p16/CalTaskCardListPlugin");
        sc.remove("steps");
        // Denying every hsas_calperson right leaves no task to show, so the no-task text appears
        // in the card list.
        sc.put("deny", JSONArray.parseArray("[ \"hsas_calperson/*\" ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("text cardname 暂无薪资核算任务，请创建薪资核算任务再进行查看。"));
        assertTrue(r.logged("visible emptyflex2 true"));
    }
}
