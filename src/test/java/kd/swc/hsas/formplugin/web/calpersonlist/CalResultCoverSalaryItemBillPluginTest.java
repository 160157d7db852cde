/*
 * Tests the salary-item picker opened by the cover operation. OK with nothing chosen is rejected.
 * Once items are chosen, they and the chosen persons are written to app cache region
 * calResultCover_11, and the cover list page opens. Tree search checks its matches one at a time
 * and reports when nothing is found.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalResultCoverSalaryItemBillPluginTest {

    @Test
    void chosenItemsAreCachedForTheCoverPage() {
        Scenario.Result r = ScenarioFiles.run("p06/CalResultCoverSalaryItemBillPlugin");
        assertTrue(r.logged("notification.error 请选择需要覆盖的薪酬项目。"));
        assertTrue(r.logged("tree.addNode treeviewap 701"));
        assertTrue(r.logged("returnData {\"isOk\":true,\"openType\":\"1\"}"));
        assertTrue(r.logged("hsas_calperson[list]: showForm hsas_calresultcoverlist"));
        // Cache keys carry the task id 11 and the page suffix page1. Only item 702 was chosen, so
        // the key set is [702].
        Map<?, ?> items = SWCAppCache.get("calResultCover_11").get("salaryItemTransfer_11_page1", Map.class);
        assertEquals("[702]", items.keySet().toString());
        Map<?, ?> persons = SWCAppCache.get("calResultCover_11").get("personSimpleData_11_page1", Map.class);
        // Two persons are cached alongside the chosen items.
        assertEquals(2, persons.size());
    }

    @Test
    void searchChecksTheMatchesOneByOne() {
        // Runs the cover operation, then two searches in the picker's tree search box.
        Scenario.Result r = ScenarioFiles.run("p06/CalResultCoverSalaryItemBillPlugin", "[ { \"operation\": \"calresultcover\" },"
            + " { \"view\": \"hsas_coversalaryitem\", \"search\": { \"key\": \"treesearchap\", \"text\": \"奖金\" } },"
            + " { \"view\": \"hsas_coversalaryitem\", \"search\": { \"key\": \"treesearchap\", \"text\": \"津贴\" } } ]");
        // The first search checks node 702, and the counter shows match 1 of 1. The second search
        // finds nothing and only shows a tip.
        assertTrue(r.logged("tree.check treeviewap [702]"));
        assertTrue(r.logged("text labelap1 (1/1)"));
        assertTrue(r.logged("notification.tip 搜索已完成，未找到搜索项。"));
    }
}
