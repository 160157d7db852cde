/*
 * Tests the item selection dialog of result check schemes through the p12 scenario and a custom
 * step list. The tree groups items by category and then by type, as in SL containing T01_@_SL.
 * Checked leaves become grid rows that can be moved, removed and returned.
 */
package kd.swc.hsas.formplugin.web.checkscheme;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ResultCheckSchemeSelectItemPluginTest {
    @Test
    void checkedLeavesBecomeRowsThatAreMovedRemovedAndReturned() {
        Scenario.Result r = ScenarioFiles.run("p12/ResultCheckSchemeSelectItemPlugin");
        assertTrue(r.logged("tree.addNodes treeviewap [SL[T01_@_SL[SL_0001, SL_0002], SL_0003], _@_BS[BT01_@_BS[BS_0001]]]"));
        assertTrue(r.logged("notification.tip 请先选中数据。"));
        // After the search, only the matching SL_0002 branch is rebuilt.
        assertTrue(r.logged("tree.addNodes treeviewap [SL[T01_@_SL[SL_0002]]]"));
        assertTrue(r.logged("selectRows itemselectentry [2]"));
        // The returned rows follow the final grid order, here BS001 before SL003. Each row carries
        // itemid as a string together with its category, name, number, unicode id and tree node
        // id.
        assertTrue(r.logged("returnData [{\"itemcategory\":\"BS\",\"itemid\":\"41\",\"itemname\":\"绩效得分\",\"itemnumber\":\"BS001\","
            + "\"itemunicodeid\":\"BS_0001\",\"treenodeid\":\"BS_0001\"},{\"itemcategory\":\"SL\",\"itemid\":\"33\","
            + "\"itemname\":\"实发工资(SL003)\",\"itemnumber\":\"SL003\",\"itemunicodeid\":\"SL_0003\",\"treenodeid\":\"SL_0003\"}]"));
    }

    @Test
    void emptyGridMoveAndSaveAreRefused() {
        // Moving, removing or saving with an empty grid, and a search that matches nothing, each
        // log their own tip; the move is also cancelled.
        Scenario.Result r = ScenarioFiles.run("p12/ResultCheckSchemeSelectItemPlugin", (
            "[ { \"operation\": \"donothing_moveto\" }, { \"operation\": \"donothing_removeitem\" },"
                + " { \"search\": { \"key\": \"treesearchap\", \"text\": \"无此项\" } }, { \"click\": \"btnsave\" } ]"));
        assertTrue(r.logged("notification.tip 请选择要执行的数据。"));
        assertTrue(r.logged("operation donothing_moveto cancelled"));
        assertTrue(r.logged("notification.tip 请选中一行再进行操作。"));
        assertTrue(r.logged("notification.tip 搜索已完成，未找到搜索项。"));
        assertTrue(r.logged("notification.tip 请先添加项目。"));
    }
}
