/*
 * Covers the item picker used by result templates and its tree search through p14 scenarios. The
 * picker scenario checks tree nodes, moves and removes grid rows, unchecks the tree node of a
 * removed row, and returns what is left. The search scenario rebuilds the tree from the matching
 * items.
 */
package kd.swc.hsas.formplugin.web.calresulttpl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalResultTplItemPickerTest {
    @Test
    void pickerAddsMovesAndRemovesItemsThenReturnsThem() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTplAddItemPlugin");
        assertTrue(r.logged("tree.check treeviewap [SL_SL001]"));
        assertTrue(r.logged("notification.tip 请选择要执行的数据。"));
        assertTrue(r.logged("showForm hsas_calitemmoveto"));
        assertTrue(r.logged("selectRows itemselectentry [0]"));
        // Removing row 0 unchecks its node SL_SL001, and the returned data starts with the SP item
        // SP001.
        assertTrue(r.logged("tree.uncheck treeviewap [SL_SL001]"));
        assertTrue(r.logged("returnData [{\"itemcategory\":\"SP\",\"itemname\":\"出勤天数\",\"itemnumber\":\"SP001\""));
    }

    @Test
    void savingAnEmptySelectionIsRefused() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTplAddItemPlugin", sc -> {
            // Removing the selected row and then saving must be refused with a tip asking to add
            // items first.
            sc.put("steps", JSONArray.parseArray("[ { \"selectRows\": { \"entry\": \"itemselectentry\", \"rows\": [0] } },"
                + " { \"operation\": \"do_removecolumn\" }, { \"click\": \"btnsave\" } ]"));
        });
        assertTrue(r.logged("notification.tip 请先添加项目。"));
    }

    @Test
    void searchRebuildsTheTreeFromMatchingItemsAndKeepsChecks() {
        Scenario.Result r = ScenarioFiles.run("p14/CalResultTplItemTreePlugin");
        assertTrue(r.logged("tree.addNodes treeviewap [SL[SL_SL002]]"));
        // SL_SL001 is checked exactly twice, which shows the check is applied again after the tree
        // is rebuilt around the match SL_SL002.
        assertTrue(r.log.stream().filter(l -> l.contains("tree.check treeviewap [SL_SL001]")).count() == 2);
        assertTrue(r.logged("notification.tip 搜索已完成，未找到搜索项。"));
    }
}
