/*
 * Tests the salary chart of the calculation platform. The chart plots permitted results of recent
 * periods, with one axis per currency and a line for average pay per payout. It also tests the
 * axis split helper and the empty page shown when the period filter has no value.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryChartPluginTest {
    @Test
    void chartsPermittedResultsOfRecentPeriods() {
        Scenario.Result r = ScenarioFiles.run("p16/SalaryChartPlugin");
        // The x axis covers February and March 2024. The amount axis spans 0 to 2000, and the
        // average axis spans 0 to 1500.
        assertTrue(r.logged("\"x\":[\"币种：人民币 [2024年2月, 2024年3月]\"],\"y\":[\"薪资额 0.0..2000.0\",\"平均值 0.0..1500.0\"]"));
        assertTrue(r.logged("\"data\":[1000.01,2000.00]"));
        assertTrue(r.logged("{\"name\":\"人均应发（按次计）\",\"type\":\"line\",\"yAxisIndex\":1,\"color\":\"#FB5979\",\"data\":[1000.01,1000.00]}"));
        // A second chart covers March 2024 only.
        assertTrue(r.logged("\"x\":[\"币种：人民币 [2024年3月]\"]"));
    }

    @Test
    void splitRoundsToTidyIntervalsAndMissingPeriodShowsEmptyPage() {
        // For a top value of 1234.57 and bottom 0, the split gives an interval of 300 and a max of
        // 1500. Five steps of 300 reach just above 1234.57.
        Map<String, Object> split = SalaryChartPlugin.getSplitInfo(1234.57, 0);
        assertEquals(300.0, split.get("interval"));
        assertEquals(1500.0, split.get("max"));
        // Equal bounds, 5 and 5, give an empty split.
        assertTrue(SalaryChartPlugin.getSplitInfo(5, 5).isEmpty());
        JSONObject sc = ScenarioFiles.load("p16/SalaryChartPlugin");
        // Without a calperiod value, the chart shows the empty page and hides flexpanelap17.
        sc.getJSONObject("data").getJSONArray("hsas_salarychart").getJSONObject(0).remove("calperiod");
        sc.remove("steps");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("showForm hsas_emptypage {\"showType\":\"InContainer\",\"params\":{\"message\":\"暂无数据，请确保所有筛选条件有值。\"}}"));
        assertTrue(r.logged("visible flexpanelap17 false"));
    }
}
