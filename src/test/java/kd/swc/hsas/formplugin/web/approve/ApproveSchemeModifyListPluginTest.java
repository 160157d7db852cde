/*
 * Runs the approval scheme change message list. It checks the tip for an empty selection, the list
 * filter by org and unsolved state, marking a selected message solved, and opening the dealing
 * scheme form. The variants either select every message, which closes the page, or deny the
 * template modify right, which refuses both actions without writing anything.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ApproveSchemeModifyListPluginTest {
    @Test
    void ignoringMarksSelectedMessagesSolvedAndListShowsTheRest() {
        Scenario.Result r = ScenarioFiles.run("p11/ApproveSchemeModifyListPlugin");
        assertTrue(r.logged("notification.tip 请选择要执行的数据。"));
        // Only unsolved messages of templates in org 100 are listed.
        assertTrue(r.logged("\"filters\":\"[approvebilltpl.org.id in [100], issolved = false]\""));
        assertEquals(1, r.changes.size());
        // Exactly one write marks message 41 as solved.
        assertTrue(r.changes.get(0).contains("\"id\":41,\"issolved\":true"));
        assertTrue(r.logged("showForm hsas_approvedealscheme {\"showType\":\"Modal\"}"));
        assertEquals(3, r.log.stream().filter(l -> l.contains("rows [4")).count());
    }

    @Test
    void lastMessageIgnoredClosesThePage() {
        Scenario.Result r = ScenarioFiles.run("p11/ApproveSchemeModifyListPlugin", sc -> {
            JSONArray steps = sc.getJSONArray("steps");
            // Step 1 selects both 41 and 42, and every step from index 4 on is dropped, so the
            // ignore leaves no message and the page closes.
            steps.getJSONObject(1).put("select", new JSONArray(java.util.List.of(41, 42)));
            // Removing index 4 over and over trims the tail, since each removal moves the later
            // steps down one place.
            while (steps.size() > 4) {
                steps.remove(4);
            }
        });
        assertTrue(r.logged("hsas_approveschememodify: close"));
    }

    @Test
    void missingTemplateRightRefusesBothActions() {
        Scenario.Result r = ScenarioFiles.run("p11/ApproveSchemeModifyListPlugin",
            sc -> {
                // Denies one permission on hsas_approvebilltpl, which the messages below name as
                // the template's modify right.
                sc.put("deny", new JSONArray(java.util.List.of("hsas_approvebilltpl/4715a0df000000ac")));
                // Step 6 is removed before step 3 so the first removal does not shift the second.
                sc.getJSONArray("steps").remove(6);
                sc.getJSONArray("steps").remove(3);
            });
        // The missing-right message appears three times and nothing is stored.
        assertEquals(3, r.log.stream().filter(l -> l.contains("无“薪资审批单模板”的“修改”权限")).count());
        assertTrue(r.changes.isEmpty());
    }
}
