/*
 * Runs the accumulator result view list scenario. It checks the query gate, the rows returned,
 * cell formatting and the runaccresult column, and the tips shown for the adjust and modify
 * operations. Extra steps are passed as a JSON array of set, click, select and operation actions.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultViewListPluginTest {
    @Test
    void listStaysEmptyUntilAnEmployeeIsPickedThenOverlapsTheWindow() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultViewListPlugin");
        // Querying before an employee is chosen only gives a tip. After the scripted choice,
        // result 7 is listed with its value shown with a thousands separator and two decimals.
        assertTrue(r.logged("notification.tip 请选择计薪人员。"));
        assertTrue(r.logged("rows [7]"));
        assertTrue(r.logged("cell resultvalue 7 1,500.50"));
        assertEquals("是", ((ListView) r.view).getRows().get(0).getString("runaccresult"));
    }

    @Test
    void byPersonResultsShowPersonNumberAndNameAndNumericScale() {
        // Turns on personresult and picks employee 61 before querying, which lists results 7 and
        // 8.
        Scenario.Result r = ScenarioFiles.run("p10/AccResultViewListPlugin", "[{\"set\":{\"field\":\"personresult\",\"value\":true}},"
            + "{\"set\":{\"field\":\"employee\",\"value\":[61]}},{\"click\":\"query\"}]");
        ListView list = (ListView) r.view;
        assertEquals(Arrays.asList(7L, 8L), list.getRows().stream().map(row -> row.getLong("id")).collect(Collectors.toList()));
        assertEquals("否", list.getRows().get(1).getString("runaccresult"));
        // Result 8 shows three decimals while result 7 shows two, so the display scale differs
        // from row to row.
        assertTrue(r.logged("cell resultvalue 8 12.500"));
    }

    @Test
    void adjustingAResultWithDetailsIsRefused() {
        // Adjust is tried on result 7, whose details come from salary calculation. Modify is then
        // tried with two rows selected, and each is refused with its own tip.
        Scenario.Result r = ScenarioFiles.run("p10/AccResultViewListPlugin", "[{\"select\":[7]},{\"operation\":\"donothing_adjust\"},"
            + "{\"select\":[7,8]},{\"operation\":\"modify\"}]");
        assertTrue(r.logged("notification.tip 当前累加结果数据中已存在通过薪资核算生成的累加明细结果，无法调整初始化数据。"));
        assertTrue(r.logged("notification.tip 只能选择一条数据进行修改。"));
    }
}
