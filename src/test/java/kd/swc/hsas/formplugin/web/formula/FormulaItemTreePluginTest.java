/*
 * Checks the item tree beside the formula editor: an item's fetched value list shown in a floating
 * picker, picked values and double-clicked items inserted into the editor, added child nodes, and
 * a search with no hits. The second test covers the cases that must insert nothing.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FormulaItemTreePluginTest {
    @Test
    void fetchItemValuesFloatAndPicksAndDoubleClicksGoToTheEditor() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaItemTreePlugin");
        assertTrue(r.logged("\"listItem\":[\"男\",\"女\",\"已婚\",\"未婚\"]"));
        assertTrue(r.logged("visible float true"));
        // A picked text value goes in wrapped in double quotes, while items go in with a space on
        // each side.
        assertTrue(r.logged("\"method\":\"insertValue\",\"value\":\"\\\"男\\\"\""));
        assertTrue(r.logged("\"method\":\"insertValue\",\"value\":\" SL[基本工资] \""));
        // A BS item property is written as the item and the property, each in brackets, joined by
        // a dot.
        assertTrue(r.logged("\"method\":\"insertValue\",\"value\":\" BS[绩效].[系数] \""));
        assertTrue(r.logged("tree.addNodes itemtreeview [SL[SL_0001, SL_0002]]"));
        assertTrue(r.logged("notification.tip 搜索已完成，未找到搜索项。"));
    }

    @Test
    void aReadOnlyFormulaTakesNoInsertsAndGroupNodesInsertNothing() {
        Scenario.Result r = ScenarioFiles.run("p12/FormulaItemTreePlugin", sc -> {
            // VIEW status leaves the formula read-only, so neither the double-click nor the float
            // pick below may insert.
            sc.put("billStatus", "VIEW");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"tree\": { \"key\": \"itemtreeview\", \"dblclick\": \"SL_0001\" } },"
                + " { \"custom\": { \"key\": \"float\", \"event\": \"insertValue\", \"args\": \"男\" } } ]"));
        });
        assertFalse(r.logged("insertValue"));
        // Double-clicking the group node G1_@_FT must insert nothing.
        Scenario.Result group = ScenarioFiles.run("p12/FormulaItemTreePlugin",
            ("[ { \"tree\": { \"key\": \"itemtreeview\", \"dblclick\": \"G1_@_FT\" } } ]"));
        assertFalse(group.logged("insertValue"));
    }
}
