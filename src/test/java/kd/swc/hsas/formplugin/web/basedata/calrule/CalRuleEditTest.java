/*
 * Tests the calculation rule edit form with its named scenario, run as loaded or loaded, edited
 * and run again. The helper changed searches the stored changes for one that contains every given
 * fragment. The tests check three things. Picked salary items are saved with their formula and
 * pay-out flags. The pay-out flag is refused for non-amount items. Saving stops while a formula
 * uses an item not on the rule.
 */
package kd.swc.hsas.formplugin.web.basedata.calrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalRuleEditTest {
    /**
     * The fragments only need to appear in the same change, in any order. With no fragments,
     * allMatch is true, so any change at all matches.
     */
    private static boolean changed(Scenario.Result r, String... parts) {
        return r.changes.stream().anyMatch(c -> java.util.Arrays.stream(parts).allMatch(c::contains));
    }

    @Test
    void pickedItemsAreAddedWithTheirFormulaAndSaved() {
        Scenario.Result r = ScenarioFiles.run("p02/CalRuleEdit");
        assertTrue(r.logged("showForm bos_listf7 {\"billFormId\":\"hsbs_salaryitem\""));
        assertTrue(changed(r, "inserted hsas_calrule", "\"number\":\"R01\"",
            "{\"allowresultcover\":\"1\",\"calindex\":1,\"datasource\":\"1\",\"formula\":31,",
            "\"ispayoutitem\":\"0\",\"salaryitem\":11,\"seq\":1,\"sourcename\":\"应发公式\"}",
            "\"ispayoutitem\":\"1\",\"salaryitem\":12,\"seq\":2}"));
    }

    @Test
    void payOutOnlyForAmountItemsAndASavedPayOutRowIsFound() {
        JSONObject sc = ScenarioFiles.load("p02/CalRuleEdit");
        JSONArray steps = sc.getJSONArray("steps");
        // The last step is replaced by setting ispayoutitem to "1" on row 0, which must be refused
        // and left at "0".
        steps.remove(steps.size() - 1);
        steps.add(JSONObject.parseObject("{\"set\":{\"field\":\"ispayoutitem\",\"value\":\"1\",\"row\":0}}"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.error 只可将数据类型为“金额”的薪酬项目设置为“实发项目”。"));
        assertEquals("0", r.view.getModel().getValue("ispayoutitem", 0));
        // Save is invoked directly with a fresh option each time so that the confirmNoPayItem
        // variable can be read back afterwards. It is absent while row 1 still has ispayoutitem
        // "1", and present once row 1 is set to "0".
        kd.bos.dataentity.OperateOption opt = kd.bos.dataentity.OperateOption.create();
        r.view.invokeOperation("save", opt);
        assertFalse(opt.containsVariable("confirmNoPayItem"));
        r.view.getModel().setValue("ispayoutitem", "0", 1);
        opt = kd.bos.dataentity.OperateOption.create();
        r.view.invokeOperation("save", opt);
        assertTrue(opt.containsVariable("confirmNoPayItem"));
    }

    @Test
    void saveStopsWhileAFormulaUsesAnItemNotAdded() {
        JSONObject sc = ScenarioFiles.load("p02/CalRuleEdit");
        JSONArray steps = sc.getJSONArray("steps");
        // Step 8's closeChild now returns only item 11, so a formula's other item is missing and
        // save asks whether to add it.
        steps.getJSONObject(8).getJSONObject("closeChild").put("selected", new JSONArray(java.util.Arrays.asList(11)));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("计算公式中使用的薪酬项目未全部添加，是否要一键添加？"));
        assertTrue(r.logged("应发公式：计算公式使用的薪酬项目未全部添加，缺少实发合计。"));
        assertFalse(changed(r, "inserted hsas_calrule"));
        // Answering Cancel to that question saves the rule with only item 11 in its single entry
        // row.
        steps.add(JSONObject.parseObject("{\"confirm\":\"Cancel\"}"));
        r = Scenario.run(sc);
        assertEquals(1, r.view.getModel().getEntryEntity("calruleitementry").size());
        assertTrue(changed(r, "inserted hsas_calrule", "\"salaryitem\":11"));
    }
}
