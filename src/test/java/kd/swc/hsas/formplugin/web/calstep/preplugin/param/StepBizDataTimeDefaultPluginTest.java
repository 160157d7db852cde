/*
 * Checks that the list's default common filter is pre-filled with the task period from the p16
 * scenario. Pay detail forms get a payrolldate range from 2024-03-01 to 2024-03-31. Switching
 * billFormId to hsas_attbizdatadetail before the run moves the same range onto monthandyearoption.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepBizDataTimeDefaultPluginTest {
    @Test
    void prefillsPayDetailDateRangeWithTaskPeriod() {
        Scenario.Result r = ScenarioFiles.run("p16/StepBizDataTimeDefaultPlugin");
        assertTrue(r.logged("\"defaultCommonFilterMap\":{\"payrolldate\":[\"2024-03-01 00:00:00\",\"2024-03-31 00:00:00\"]}"));
    }

    @Test
    void attendanceFormsUseMonthAndYearField() {
        JSONObject sc = ScenarioFiles.load("p16/StepBizDataTimeDefaultPlugin");
        // Only the target form changes, so the same period start is expected under the other
        // field.
        sc.getJSONObject("page").put("billFormId", "hsas_attbizdatadetail");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("\"defaultCommonFilterMap\":{\"monthandyearoption\":[\"2024-03-01 00:00:00\""));
    }
}
