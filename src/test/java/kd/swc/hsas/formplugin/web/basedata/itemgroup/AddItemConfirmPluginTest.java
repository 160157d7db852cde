/*
 * Tests the dialog shown before adding pay items to a group. It shows counts of added and
 * conflicting items in styled HTML, insists on a choice, and returns the items, conflicts, type
 * and choice before closing.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AddItemConfirmPluginTest {
    @Test
    void choiceIsRequiredThenReturnedWithTheParams() {
        Scenario.Result r = ScenarioFiles.run("p04/AddItemConfirmPlugin");
        // The counts come from the params: three items to add, and one already present in the
        // system-category entry.
        assertTrue(r.logged("'color:#5582F3'>3</span>个薪酬项目"));
        assertTrue(r.logged("'color:#ED1A1A'>1</span>个薪酬项目在“按薪酬项目系统分类设置”分录中"));
        assertTrue(r.logged("notification.error 请选择薪酬项目的添加方式。"));
        assertTrue(r.logged("returnData {\"addItems\":[101,102,103],\"conflictItems\":[102],\"itemType\":\"0\",\"choosevalue\":\"1\"}"));
        assertTrue(r.logged("hsas_additemconfirmplugin: close"));
    }

    @Test
    void businessItemsShowTheirOwnGroupAndWording() {
        Scenario.Result r = ScenarioFiles.run("p04/AddItemConfirmPlugin", sc -> {
            // Item type 1 switches the wording to business items and shows the business group.
            // Removing the third step leaves no choice made, so the dialog reports it and stays
            // open.
            sc.getJSONObject("params").put("itemType", "1");
            sc.getJSONArray("steps").remove(2);
        });
        assertTrue(r.logged("visible bizflex true"));
        assertTrue(r.logged("个业务项目在“按业务项目类别设置”分录中"));
        assertTrue(r.logged("notification.error 请选择业务项目的添加方式。"));
        assertFalse(r.logged("close"));
    }
}
