/*
 * Runs the accumulator edit form from p10 scenario files and checks notifications, the member
 * lookup filter, the rows saved to Store and the values in the form model. Changed copies of the
 * stored scenario swap or extend its steps to reach the area switch confirmation and the new
 * member row.
 */
package kd.swc.hsas.formplugin.web.accumulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class AccumulatorBaseEditTest {
    @Test
    void pickedSalaryItemsBecomeNumberedMembersOfTheSavedAccumulator() {
        Scenario.Result r = ScenarioFiles.run("p10/AccumulatorBaseEdit");
        // Picking member items before a country is chosen is refused.
        assertTrue(r.logged("notification.error 请选择国家/地区后再选择“累加成员项目名称”。"));
        // The member lookup is limited to data types 1020 and 1010, status C, enable 1 and
        // countries 0 and 1000001.
        assertTrue(r.logged("filters\":\"[datatype.id in [1020, 1010] and (status = C) and (enable = 1) and (country.id in [0, 1000001])"));
        DynamicObject acc = Store.load("hsas_accumulator").get(0);
        // the disabled item 13 is dropped by the member filter
        assertEquals(Arrays.asList("ACC09_0001", "ACC09_0002"), P10Scenarios.column(acc, "accmemberentry", "memuniquecode"));
        // Member names come out in the same order as their codes.
        assertEquals(Arrays.asList("基本工资", "绩效工资"), P10Scenarios.column(acc, "accmemberentry", "accmemberitem"));
        assertTrue(r.logged("tips periodtype 累加间隔决定结果的周期"));
        assertTrue(r.logged("visible isacccalnoorder true"));
    }

    @Test
    void areaSwitchWithMembersAsksAndCancelRestoresTheOldArea() {
        JSONObject sc = ScenarioFiles.load("p10/AccumulatorBaseEdit");
        // Drops the last stored step, then appends a switch of areatype to 1 followed by a Cancel
        // answer to the confirmation.
        sc.getJSONArray("steps").remove(sc.getJSONArray("steps").size() - 1);
        sc.getJSONArray("steps").addAll(JSONObject.parseArray(
            "[{\"set\":{\"field\":\"areatype\",\"value\":\"1\"}},{\"confirm\":\"Cancel\"}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("confirm areatype 切换后，将清空“重新累加依据”、“累加维度”和“累加成员”。是否切换？"));
        // After the cancel, the area is back at 2 and both member rows remain.
        assertEquals("2", r.view.getModel().getValue("areatype"));
        assertEquals(2, r.view.getModel().getEntryEntity("accmemberentry").size());
    }

    @Test
    void newMemberRowGetsTheNextCodeAndWaitsForItsType() {
        // The steps are replaced by a single new-entry operation on the member entry.
        Scenario.Result r = ScenarioFiles.run("p10/AccumulatorPlugin", "[{\"operation\":\"newentry_accmember\",\"option\":{\"entryKey\":\"accmemberentry\"}}]");
        java.util.List<Object> codes = P10Scenarios.column(r, "accmemberentry", "memuniquecode");
        assertEquals(3, codes.size());
        // the new row is numbered after the largest code of the entry
        assertTrue(((String) codes.get(2)).compareTo("ACC05_0002") > 0 && ((String) codes.get(2)).startsWith("ACC05_"));
        // The new row, at index 2, has its item field disabled.
        assertTrue(r.logged("enable accmemberitem row 2 false"));
    }
}
