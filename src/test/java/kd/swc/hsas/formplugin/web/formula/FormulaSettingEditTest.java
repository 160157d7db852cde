/*
 * Checks the formula setting page through its scenario and variants of it: tree loading, editor
 * init and inserts, what saving writes, the preview page and the usage-type switch; then the
 * refusal of unknown or disabled items, the need to save before simulating, draft saving, preview
 * needing a salary item, the salary item picker's filters and a cancelled salary item switch.
 * Assertions read the log and the recorded data changes.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FormulaSettingEditTest {
    /**
     * A match needs one change that holds every part; parts found in separate changes do not
     * count.
     */
    private static boolean changed(Scenario.Result r, String... parts) {
        return r.changes.stream().anyMatch(c -> java.util.Arrays.stream(parts).allMatch(c::contains));
    }

    @Test
    void savingParsesTheEditorTextIntoCodesAndDependencies() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit");
        // SL items hang directly under their node, BS items are nested as type, item and property,
        // and SP items follow.
        assertTrue(r.logged("tree.addNodes itemtreeview [SL[SL_0001, SL_0002, SL_0003], _@_BS[BT01_@_BS[BS_0001[BSP_0001]]], _@_SP[SP_0001]]"));
        assertTrue(r.logged("data formulaeditor {\"date\":"));
        assertTrue(r.logged("\"method\":\"insertValue\",\"value\":\" +\""));
        // Saving parses the text: executeexp uses brace-wrapped codes and MAX, dependonsitem lists
        // the SL codes, dependonfunc the function, bsitemprop the BS property, and uniquecodeexp
        // keeps the layout with codes in place of names.
        assertTrue(changed(r, "updated hsas_formula",
            "\"executeexp\":\"if {SP_0001} >= 22 then result = MAX ( {SL_0001} , {SL_0002} ) * {BS_0001_@_BSP_0001} else result = 0 endif\"",
            "\"dependonsitem\":\"SL_0001,SL_0002\"", "\"dependonfunc\":\"FC_0001\"", "\"bsitemprop\":\"BSP_0001\"", "\"isdraft\":false",
            "\"uniquecodeexp\":\"如果 SP[SP_0001] >= 22 那么\\n    结果 = FC_0001(SL[SL_0001], SL[SL_0002]) * BS[BS_0001].[BSP_0001]"));
        // The preview is handed the display text with names, not codes.
        assertTrue(r.logged("showForm hsas_formulapreview {\"showType\":\"Modal\",\"params\":{\"content\":\"如果 SP[出勤天数] >= 22 那么\\n"));
        // Switching usage type asks before clearing the formula, and the tree is then reloaded
        // with the BS branch alone.
        assertTrue(r.logged("confirm change_usetype_confirmcallback 切换后，将清空计算公式内容。是否切换？"));
        assertTrue(r.logged("tree.addNodes itemtreeview [_@_BS[BT01_@_BS[BS_0001[BSP_0001]]]]"));
    }

    @Test
    void aFormulaNamingAnUnknownItemIsNotSaved() {
        // SL[奖金] names no item in the data, so the save is refused.
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", (
            "[ { \"custom\": { \"key\": \"formulaeditor\", \"event\": \"change\", \"args\": \"结果 = SL[奖金]\" } },"
                + " { \"itemClick\": \"bar_save\" } ]"));
        assertTrue(r.logged("hsas_formula: error 项目“SL[奖金]”不存在或不可用。"));
        // No data change is recorded, so nothing is written at all.
        assertTrue(r.changes.isEmpty());
        // A disabled item is refused the same way: the page shows the message and the run goes on.
        Scenario.Result disabled = ScenarioFiles.run("p12/FormulaSettingEdit-baditem");
        assertTrue(disabled.logged("hsas_formula: error 项目“SL[停用项目]”不存在或不可用。"));
        assertTrue(disabled.changes.isEmpty());
    }

    @Test
    void unsavedFormulasCannotBeTriedAndDraftsSkipTheParse() {
        // format runs on the empty editor, then an incomplete formula is typed, then simulation
        // and draft save follow.
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", (
            "[ { \"operation\": \"format\" },"
                + " { \"custom\": { \"key\": \"formulaeditor\", \"event\": \"change\", \"args\": \"结果=SL[基本工资]+\" } },"
                + " { \"operation\": \"analogcal\" }, { \"operation\": \"newsaveasdraft\" } ]"));
        // Formatting with no formula content asks for the formula configuration.
        assertTrue(r.logged("notification.tip 请维护“公式配置”。"));
        // The typed text is unsaved, so simulation is refused.
        assertTrue(r.logged("notification.tip 请保存计算公式后再操作。"));
        // The trailing + would fail to parse, yet the draft keeps the text as typed with isdraft
        // true.
        assertTrue(changed(r, "updated hsas_formula", "\"isdraft\":true", "\"originalexp\":\"结果=SL[基本工资]+\""));
    }

    @Test
    void withoutASalaryItemTheEditorIsNotReadyForPreview() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", sc -> {
            // Removing salaryitem from the stored formula leaves the page without one.
            sc.getJSONObject("data").getJSONArray("hsas_formula").getJSONObject(0).remove("salaryitem");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"formulapreview\" } ]"));
        });
        // The search panels are disabled while no salary item is set.
        assertTrue(r.logged("enable searchap,searchfunc false"));
        assertTrue(r.logged("notification.tip 请维护“公式配置”。"));
    }

    @Test
    void salaryItemPickerNeedsTheAreaAndOffersTheOrgsItemsOfIt() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", ("[ { \"f7\": { \"field\": \"salaryitem\" } } ]"));
        // The picker filters by org 100 and by areatype 1.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsbs_salaryitem\",\"filters\":\"[createorg.id = 100, areatype = 1]\""));
        Scenario.Result noCountry = ScenarioFiles.run("p12/FormulaSettingEdit", sc -> {
            // With areatype 2 and no country chosen, the picker shows an error instead of opening.
            sc.getJSONObject("data").getJSONArray("hsas_formula").getJSONObject(0).put("areatype", "2");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"f7\": { \"field\": \"salaryitem\" } } ]"));
        });
        assertTrue(noCountry.logged("notification.error 请选择国家/地区后再选择“薪酬项目”。"));
    }

    @Test
    void cancellingASalaryItemSwitchPutsTheOldItemBack() {
        // Salary item 31 is set, then the confirmation is cancelled.
        Scenario.Result r = ScenarioFiles.run("p12/FormulaSettingEdit", (
            "[ { \"set\": { \"field\": \"salaryitem\", \"value\": 31 } }, { \"confirm\": \"Cancel\" } ]"));
        assertTrue(r.logged("confirm change_salaryitem_confirmcallback 切换后，将清空公式体内容。是否切换？"));
        // The earlier item 33 is put back.
        assertEquals(33L, r.view.getModel().getDataEntity().getLong("salaryitem.id"));
    }
}
