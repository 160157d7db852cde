/*
 * Runs the accumulator member entry plugin from p10/AccumulatorPlugin and from copies with changed
 * data or steps, checking the confirmations, tips and changes written to Store. The stored run
 * deletes two members and confirms saving with none left. Each copy removes the fifth step and
 * changes either the base data config or the accumulator status, and the save is then refused.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AccumulatorPluginTest {
    @Test
    void deletedMembersAndConfirmedEmptySave() {
        Scenario.Result r = ScenarioFiles.run("p10/AccumulatorPlugin");
        assertTrue(r.logged("confirm deleteAccMemEntry 你已选择2条记录，删除后无法恢复，是否继续？"));
        assertTrue(r.logged("confirm saveAccMemEntry 您未维护累加成员。是否继续？"));
        // There is exactly one save, and it stores an empty member entry.
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"accmemberentry\":[]"));
    }

    @Test
    void emptyMembersCannotBeSavedWithoutAuditOrOutsideDraft() {
        JSONObject sc = ScenarioFiles.load("p10/AccumulatorPlugin");
        // Base data config marks hsas_accumulator with isaudit false, so an empty member entry is
        // refused outright and nothing is saved.
        sc.getJSONObject("data").put("hbp_basedataconfig",
            JSONObject.parseArray("[{\"entitynumber\":\"hsas_accumulator\",\"isaudit\":false}]"));
        // Removes the fifth stored step before running.
        sc.getJSONArray("steps").remove(4);
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.tip 累加成员分录不能为空。"));
        assertTrue(r.changes.isEmpty());

        sc = ScenarioFiles.load("p10/AccumulatorPlugin");
        // The stored accumulator is set to status C, and the empty entry is refused with the tip
        // for a non-draft bill.
        sc.getJSONObject("data").getJSONArray("hsas_accumulator").getJSONObject(0).put("status", "C");
        sc.getJSONArray("steps").remove(4);
        r = Scenario.run(sc);
        assertTrue(r.logged("notification.tip 非暂存状态下，累加成员分录不能为空。"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void sixthDimensionAndBlankMemberNamesAreRefused() {
        JSONObject sc = ScenarioFiles.load("p10/AccumulatorPlugin");
        JSONObject acc = sc.getJSONObject("data").getJSONArray("hsas_accumulator").getJSONObject(0);
        // Five empty dimension rows already exist, so adding a sixth is refused, and the submit
        // stops because row 5 has no sub-dimension item name.
        acc.put("accdimitementry", JSONObject.parseArray("[{},{},{},{},{}]"));
        sc.put("steps", JSONObject.parseArray("[{\"operation\":\"newentry_accdimension\"},{\"operation\":\"submit\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.tip 已有5个累加维度，不允许再添加新累加维度。"));
        assertTrue(r.logged("notification.tip 第5行，累加子维度项目名称不能为空。"));
        assertTrue(r.logged("operation submit cancelled"));
    }
}
