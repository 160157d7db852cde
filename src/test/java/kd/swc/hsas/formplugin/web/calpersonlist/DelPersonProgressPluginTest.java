/*
 * Tests the progress page for batch deletion of calculation persons. It reads progress from app
 * cache region hsas under key delperson_progress_11 on each timer tick. The page refuses to close
 * until every batch is done. It then fills the bar, shows the result summary on the list and
 * closes. It also closes when the progress entry is gone.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.business.progress.CalPersonOPProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class DelPersonProgressPluginTest {
    @Test
    void pageStaysOpenUntilEveryBatchIsDoneThenShowsTheResultOnTheList() {
        Scenario.Result r = ScenarioFiles.run("p07/DelPersonProgressPlugin");
        // 4,999 done out of 6,000 gives 4999 / 6000 = 0.833, so the bar shows 83.
        assertTrue(r.logged("text lblprogress 正在进行分批处理，每批5000人，已完成4,999，总数6,000人。"));
        assertTrue(r.logged("progress progressbarap 83"));
        // Closing is cancelled while batches are still running.
        assertTrue(r.logged("hsas_delpersonprogress: close.cancelled"));

        // A finished progress with one failure entry: 6000 total, 6000 finished and one text in
        // the fail list.
        CalPersonOPProgressInfo done = new CalPersonOPProgressInfo();
        done.setTotal(6000);
        done.setFinish(6000);
        done.setFailList(Collections.singletonList("F202：核算记录已计算，不能删除。"));
        SWCAppCache.get("hsas").put("delperson_progress_11", done);
        r.view.tick();
        assertTrue(P07Scenarios.logged("hsas_delpersonprogress: progress progressbarap 100"));
        // The summary counts 6000 - 1 = 5999 successes, one for each record not in the fail list.
        assertTrue(P07Scenarios.logged("\"title\":\"共6000条，成功5999条，失败1条。\""));
        assertTrue(r.view.isClosed());
    }

    @Test
    void missingProgressClosesThePage() {
        Scenario.Result r = ScenarioFiles.run("p07/DelPersonProgressPlugin", "[]");
        // With the cache entry removed, the next tick finds no progress and closes the page.
        SWCAppCache.get("hsas").remove("delperson_progress_11");
        r.view.tick();
        assertTrue(r.view.isClosed());
    }
}
