/*
 * Tests the data write and import progress page, driven by scenario steps or a single tick.
 * Progress comes from app cache entries keyed by the verify id. Stopping a write ends task T71,
 * sets verify record 71 to status 3 while record 72 keeps status 2, and sets import task 31 to
 * status 1. It also leaves isCancel_71 set to true in that record's cache entry.
 */
package kd.swc.hsas.formplugin.web.basedata.importtask.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class DataCheckProgressListPluginTest {
    @Test
    void stoppingAWriteEndsTaskRecordAndBoard() {
        Scenario.Result r = ScenarioFiles.run("p04/DataCheckProgressListPlugin");
        assertTrue(r.logged("text checktodocount 2"));
        assertTrue(r.logged("progress checkprogress 50"));
        assertTrue(r.logged("notification.success 终止成功"));
        assertTrue(r.logged("task T71: end ABORTED"));
        assertTrue(r.logged("本次数据写入已终止。"));
        assertEquals("3", Store.find("hsas_verifyrecord", 71L).getString("status"));
        assertEquals("2", Store.find("hsas_verifyrecord", 72L).getString("status"));
        assertEquals("1", Store.find("hsas_importtask", 31L).getString("taskstatus"));
        assertEquals("true", Host.appCache("dataWriteIn_progress_71").get("isCancel_71"));
    }

    @Test
    void percentIsCappedBelowFullUntilEveryRowIsDone() {
        Scenario.Result r = ScenarioFiles.run("p04/DataCheckProgressListPlugin", sc -> {
            // 198 of 200 rows written gives 99 percent, so after one tick the bar must read 99 and
            // the cancel button must not be shown again.
            sc.getJSONObject("params").put("totalCount", 200);
            sc.getJSONObject("appCache").getJSONObject("dataWriteIn_progress_71").put("successCount", 198);
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"tick\": 1 } ]"));
        });
        assertTrue(r.logged("progress checkprogress 99"));
        assertFalse(r.logged("visible btncancel true"));
    }

    @Test
    void importWithFailuresHandsItsCountsBack() {
        Scenario.Result r = ScenarioFiles.run("p04/DataCheckProgressListPlugin", sc -> {
            // Progress type "22" with verify id k9 makes the run report its counts from the
            // import_cache_k9 entry, here 3 successes and 1 failure.
            sc.getJSONObject("params").put("progressType", "22");
            sc.getJSONObject("params").put("verifyId", "k9");
            sc.getJSONObject("appCache").put("import_cache_k9",
                com.alibaba.fastjson.JSON.parseObject("{ \"successCount\": 3, \"failCount\": 1 }"));
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"tick\": 1 } ]"));
        });
        assertTrue(r.logged("本次导入已完成"));
        java.util.Map<?, ?> back = (java.util.Map<?, ?>) r.view.getReturnData();
        // The returned map uses the keys successCout and failCout, with the counts as strings,
        // plus the cache key. The page then closes itself.
        assertEquals("3", back.get("successCout"));
        assertEquals("1", back.get("failCout"));
        assertEquals("k9", back.get("cacheKey"));
        assertTrue(r.view.isClosed());
    }
}
