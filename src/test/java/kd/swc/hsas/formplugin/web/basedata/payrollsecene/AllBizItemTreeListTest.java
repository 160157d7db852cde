/*
 * Drives the business item tree list picker. Tree clicks and searches filter the two item lists,
 * ticks are merged with the preselection, and confirm returns the chosen ids as an Object array.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollsecene;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.list.BillList;
import kd.bos.list.F7SelectedList;

class AllBizItemTreeListTest {
    @Test
    void nodesAndSearchFilterTheListsAndConfirmReturnsThePreselection() {
        Scenario.Result r = ScenarioFiles.run("p02/AllBizItemTreeList");
        assertTrue(r.logged("list.rows attbizitembilllistap [21]"));
        assertTrue(r.logged("list.rows bizitembilllistap [12]"));
        assertTrue(r.logged("returnData [11]"));
    }

    @Test
    void rowClickKeepsHiddenPicksAndDropsUntickedShownOnes() {
        // After node 101 is clicked, only 12 is ticked and confirm returns 12 alone, so the
        // preselected 11 shown in the list but unticked is dropped.
        Scenario.Result r = ScenarioFiles.run("p02/AllBizItemTreeList", "[{\"tree\":{\"key\":\"treeviewap\",\"click\":\"101\"}}]");
        BillList list = r.view.getControl("bizitembilllistap");
        list.tickRows(Collections.singletonList(12L));
        r.view.click("btn_confirm");
        assertArrayEquals(new Object[] {12L}, (Object[]) r.view.getReturnData());

        // A search that hides 11 keeps it. Ticking 12 returns both, and they are sorted before
        // comparing so the order does not matter.
        r = ScenarioFiles.run("p02/AllBizItemTreeList", "[{\"search\":{\"key\":\"searchap\",\"text\":\"高温\"}}]");
        list = r.view.getControl("bizitembilllistap");
        list.tickRows(Collections.singletonList(12L));
        r.view.click("btn_confirm");
        Object[] ids = (Object[]) r.view.getReturnData();
        Arrays.sort(ids);
        assertArrayEquals(new Object[] {11L, 12L}, ids);
    }

    @Test
    void refreshShowsEachPickOnceAndClearingThePanelDropsThePicks() {
        Scenario.Result r = ScenarioFiles.run("p02/AllBizItemTreeList", "[{\"tree\":{\"key\":\"treeviewap\",\"click\":\"101\"}}]");
        // The selected panel lists the pick once. Removing with null clears it, and confirm then
        // returns an empty array.
        F7SelectedList selected = r.view.getControl("f7selectedlistap");
        assertEquals(1, selected.getItems().size());
        selected.remove(null);
        r.view.click("btn_confirm");
        assertArrayEquals(new Object[0], (Object[]) r.view.getReturnData());
    }
}
