/*
 * Runs the p14/HisCalPersonF7List scenario and checks its log and saved changes. The default run
 * must list rows 12 and 21, open the add-person progress form and save one record linking task 11
 * to salary file 12. Each variant must stop with its own message: a late end date, no selection,
 * or no dates at all.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HisCalPersonF7ListTest {
    @Test
    void listsLatestVersionsNotInTaskAndAddsTheChosenOne() {
        Scenario.Result r = ScenarioFiles.run("p14/HisCalPersonF7List");
        assertTrue(r.logged("maxDate daterangefield \"2024-02-29 00:00:00\""));
        assertTrue(r.logged("hsas_hiscalpersonf7[list]: rows [12,21]"));
        assertTrue(r.logged("hsas_calpersonlist: showForm hsas_addpersonprogress"));
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"caltask\":11") && r.changes.get(0).contains("\"salaryfile\":12"));
    }

    @Test
    void endDateAfterPeriodStartOrNothingSelectedIsRefused() {
        // The second step sets a date. Moving it to 2024-03-05, past the logged maxDate of
        // 2024-02-29, must raise the period-start error.
        Scenario.Result late = ScenarioFiles.run("p14/HisCalPersonF7List", sc -> sc.getJSONArray("steps").getJSONObject(1)
            .getJSONObject("set").put("value", "2024-03-05"));
        assertTrue(late.logged("notification.error 薪资结束日期不能超过核算任务的薪资期间开始日期。"));
        Scenario.Result none = ScenarioFiles.run("p14/HisCalPersonF7List", sc -> sc.getJSONArray("steps").remove(2));
        assertTrue(none.logged("notification.tip 请至少选择一条数据。"));
        Scenario.Result empty = ScenarioFiles.run("p14/HisCalPersonF7List", "[ { \"click\": \"btnok\" } ]");
        assertTrue(empty.logged("notification.error 薪资起止日期不能为空"));
        // None of the three refused runs may have logged any mservice call.
        assertFalse(late.logged("mservice") || none.logged("mservice") || empty.logged("mservice"));
    }
}
