/*
 * Checks the list that compares a task's persons with current salary files. Finished jobs fill the
 * add, delete and period-add counters, stop the progress bar and enable the refresh buttons.
 * Applying the differences calls the calculation-person service and deletes person 104. The second
 * test clears the diff cache and ticks once, so the bar must keep running with no report from its
 * job.
 */
package kd.swc.hsas.formplugin.web.calpersonlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.form.control.ProgressBar;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsbp.common.cache.SWCAppCache;

class CalPersonGetRefreshListTest {
    @Test
    void finishedJobsShowTheirCountsAndDiffListsOpenForChanges() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonGetRefreshList");
        assertTrue(r.logged("mservice: hscs.ICalPersonService.getCalRefreshList [12,[],\"updateandadd\"]"));
        assertTrue(r.logged("hsas_calperson[list]: text addcount 1"));
        assertTrue(r.logged("hsas_calperson[list]: text deletecount 1"));
        assertTrue(r.logged("enable updatecount false"));
        assertTrue(r.logged("hsas_calperson[list]: progressbar.stop progressbarap"));
        assertTrue(r.logged("hsas_calperson[list]: text periodadd 1"));
        assertTrue(r.logged("enable perioddiffrefresh,totalrefresh true"));
        // The diff list is opened with file 203 to add and 204 to reduce for the current period.
        assertTrue(r.logged("\"currentPeriodAddFileIds\":[203],\"currentPeriodReduceFileIds\":[204],\"clickType\":\"currentperiodadd\","
            + "\"pageFromType\":\"calPersonDiff\""));
        assertTrue(r.logged("mservice: hscs.ICalPersonService.updateCalPerson [12,[],[203],[]]"));
        assertTrue(r.changes.contains("deleted hsas_calperson {\"id\":104}"));
    }

    @Test
    void barKeepsRunningUntilItsJobReportsProgress() {
        Scenario.Result r = ScenarioFiles.run("p07/CalPersonGetRefreshList", "[{\"click\": \"totalrefresh\"}]");
        assertTrue(r.logged("visible countprogress,totalprogress,labelap13 true"));
        assertTrue(r.logged("enable perioddiffrefresh false"));
        // Clearing the cache removes any job result. The next tick must leave the bar started and
        // add exactly one log entry.
        SWCAppCache.get("cachekey_hsas_calperson_diff").clear();
        int logged = Host.log().size();
        r.view.tick();
        ProgressBar bar = r.view.getControl("totalprogress");
        assertTrue(bar.isStarted());
        assertEquals(logged + 1, Host.log().size());
    }
}
