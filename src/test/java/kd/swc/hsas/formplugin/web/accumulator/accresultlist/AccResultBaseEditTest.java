/*
 * Runs the accumulate result edit form from two p10 scenarios: one opens a stored result with its
 * details, and the other creates a new result and saves it. Checks read the model's detail entry,
 * the logged form calls and the row written to Store.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultBaseEditTest {
    @Test
    void storedDetailsAreListedAndOpenTheirMembers() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultBaseEdit");
        // The details are listed by salary file number.
        assertEquals(Arrays.asList("SF081", "SF082"), P10Scenarios.column(r, "accdetailentry", "filenumber"));
        // the total is rounded from the unrounded sum: 1000.004 + 500.004 gives 1500.01
        assertEquals(Arrays.asList("1500.01", "0.13"), P10Scenarios.column(r, "accdetailentry", "accdetailresultval"));
        assertEquals("张三", r.view.getModel().getValue("name"));
        assertTrue(r.logged("visible dimension2 false"));
        // Opening a detail's members shows hsas_accmember in a new tab, passing the accumulator,
        // result, task and person ids along with scale 2.
        assertTrue(r.logged("showForm hsas_accmember {\"showType\":\"MainNewTabPage\",\"params\":{\"accId\":5,\"accResultId\":7,"
            + "\"calTaskId\":401,\"calPersonId\":301,\"scale\":2}}"));
    }

    @Test
    void newResultTakesDatesPersonAndOneInitialAdjustment() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultBaseEditNew");
        // Choosing a file number before a calc person is refused.
        assertTrue(r.logged("message 请先选择计薪人员后再选择档案编号。"));
        // The file lookup is filtered to employee 61, the employee of the chosen person.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_salaryfile\",\"filters\":\"[employee = 61]\""));
        DynamicObject saved = Store.load("hsas_accresult").get(0);
        // The saved result holds global person 71, is flagged as adjusted, and has a single
        // adjustment row.
        assertEquals(71L, saved.getLong("globalperson"));
        assertEquals("1", saved.getString("isadjust"));
        assertEquals(Arrays.asList("初始化"), P10Scenarios.column(saved, "adjustentry", "adjustdescript"));
        // compareTo ignores scale, so a stored 800.50 equals 800.5.
        assertEquals(0, saved.getBigDecimal("resultvalue").compareTo(new java.math.BigDecimal("800.5")));
        // a monthly accumulator starting on the 1st ends on the last day of that month at 23:59:59
        java.util.Calendar end = java.util.Calendar.getInstance();
        end.setTime(saved.getDate("enddate"));
        assertEquals(end.getActualMaximum(java.util.Calendar.DAY_OF_MONTH), end.get(java.util.Calendar.DAY_OF_MONTH));
        assertEquals(23, end.get(java.util.Calendar.HOUR_OF_DAY));
        // After the save the form switches to view status.
        assertTrue(r.logged("status \"VIEW\""));
    }
}
