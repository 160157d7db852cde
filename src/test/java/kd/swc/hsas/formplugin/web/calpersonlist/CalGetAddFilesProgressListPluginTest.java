/*
 * Checks the progress form that gathers salary files which can be added to task 11. The helper
 * writes a progress record into the application cache under the task's key. The test then ticks
 * the view and reads what the form logs. A finished gathering with files opens the add list on the
 * parent. A finished gathering without files shows the finish panel and leaves the form open.
 * Cancelling closes the form with no follow-up.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsbp.business.addperson.entity.CalGetCouldAddPersonProgressInfo;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalGetAddFilesProgressListPluginTest {
    /**
     * Puts a progress record for task 11 into the cache. Its start of 0 ms and end of 65,000 ms
     * give the elapsed time 0:01:05 that the form must show.
     */
    private static void progress(int percent, Long... fileIds) {
        CalGetCouldAddPersonProgressInfo info = new CalGetCouldAddPersonProgressInfo();
        info.setPercent(percent);
        info.setStartDate(new Date(0L));
        info.setEndDate(new Date(65_000L));
        info.setFileIds(Arrays.asList(fileIds));
        SWCAppCache.get("cache_getperson_key_%s").put("getperson_progress_11", info);
    }

    @Test
    void unfinishedGatheringMovesToTheBackgroundOnClose() {
        Scenario.Result r = ScenarioFiles.run("p07/CalGetAddFilesProgressListPlugin");
        // The default steps leave gathering at 40%, so on close it must move to a background task
        // named after the task 一月工资.
        assertTrue(r.logged("hsas_getaddfilesprogress: text percent 40%"));
        assertTrue(r.logged("hsas_getaddfilesprogress: progress progressbarap 40"));
        assertTrue(r.logged("create 获取可添加核算人员_一月工资"));
    }

    @Test
    void finishedGatheringOpensTheAddListOnTheParentUnlessCancelled() {
        Scenario.Result r = ScenarioFiles.run("p07/CalGetAddFilesProgressListPlugin", "[]");
        progress(100, 201L, 202L);
        r.view.tick();
        assertTrue(P07Scenarios.logged("hsas_getaddfilesprogress: text timelabel 耗时：0:01:05"));
        // The two file ids 201 and 202 give the count 2 in the success label.
        assertTrue(P07Scenarios.logged("hsas_getaddfilesprogress: text taglabel 获取成功可添加2人"));
        assertTrue(P07Scenarios.logged("showForm hsas_addpersontreelist {\"billFormId\":\"hsas_enableaddpersonf7new\""));

        Scenario.Result none = ScenarioFiles.run("p07/CalGetAddFilesProgressListPlugin", "[]");
        progress(100);
        none.view.tick();
        assertTrue(P07Scenarios.logged("visible finishap,btnclose true"));
        assertFalse(none.view.isClosed());

        Scenario.Result cancelled = ScenarioFiles.run("p07/CalGetAddFilesProgressListPlugin", "[{\"click\": \"btncancel\"}]");
        assertTrue(cancelled.logged("hsas_getaddfilesprogress: close"));
        assertFalse(cancelled.logged("create 获取可添加核算人员") || cancelled.logged("hsas_addpersontreelist"));
    }
}
