/*
 * Exercises the payroll group's scene entry: picking scenes from a list, pasting values into the
 * entry, and clearing it when the country changes. Two tests cut the stored scenario by removing
 * steps from the end, so they depend on its step order. Keeping six steps ends at the paste, whose
 * custom args are replaced, while keeping five stops just before it.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.list.ListShowParameter;

class PayRollSceneControlEditTest {
    @Test
    void scenesArePickedPastedAndReselected() {
        // Picking scenes without a country gives a tip; the picker then returns 15 and 16, and the
        // payslip columns on row 1 are disabled.
        Scenario.Result r = ScenarioFiles.run("p04/PayRollSceneControlEdit");
        assertTrue(r.logged("notification.tip 请先维护国家/地区。"));
        assertTrue(r.logged("rows [15,16]"));
        assertTrue(r.logged("enable lssuepayslip,releasesalaryslip,salaryslipview row 1 false"));
        assertTrue(r.logged("notification.tip 适用场景均未发布工资条"));
        // Reopening the picker, the second child view, preselects both ids already in the entry.
        ListShowParameter last = (ListShowParameter) r.view.getChildren().get(1).getFormShowParameter();
        assertArrayEquals(new Object[] {15L, 16L}, last.getSelectedRows());
        // After reselection only scene 16 remains, with prorationcal 0.
        DynamicObjectCollection rows = r.view.getModel().getEntryEntity("payrollsceneentry");
        assertEquals(1, rows.size());
        assertEquals(16L, rows.get(0).getLong("payrollscene.id"));
        assertEquals("0", rows.get(0).getString("prorationcal"));
    }

    @Test
    void pasteKeepsRuleCellsOnlyOnPublishingRows() {
        Scenario.Result r = ScenarioFiles.run("p04/PayRollSceneControlEdit", sc -> {
            com.alibaba.fastjson.JSONArray steps = sc.getJSONArray("steps");
            while (steps.size() > 6) {
                steps.remove(6);
            }
            // Args map each field to [row, value] pairs: row 0 publishes (lssuepayslip 1) while
            // row 1 does not (0).
            steps.getJSONObject(5).getJSONObject("custom").put("args", "{\"lssuepayslip\":[[0,\"1\"],[1,\"0\"]],"
                + "\"releasesalaryslip\":[[0,\"2\"],[1,\"2\"]],\"salaryslipview\":[[0,5],[1,6]],\"payrollscene\":[[0,17]]}");
        });
        DynamicObjectCollection rows = r.view.getModel().getEntryEntity("payrollsceneentry");
        // Row 0 keeps scene 15 although 17 was pasted, and it takes release 2 and view 5. Row 1
        // does not publish, so its pasted release and view cells stay null.
        assertEquals(15L, rows.get(0).getLong("payrollscene.id"));
        assertEquals("2", rows.get(0).getString("releasesalaryslip"));
        assertEquals(5L, rows.get(0).getLong("salaryslipview.id"));
        assertNull(rows.get(1).get("releasesalaryslip"));
        assertNull(rows.get(1).get("salaryslipview"));
    }

    @Test
    void countryChangeWipesScenes() {
        Scenario.Result r = ScenarioFiles.run("p04/PayRollSceneControlEdit", sc -> {
            com.alibaba.fastjson.JSONArray steps = sc.getJSONArray("steps");
            while (steps.size() > 5) {
                steps.remove(5);
            }
            // Clearing the country after the fifth step empties the whole scene entry.
            steps.add(com.alibaba.fastjson.JSON.parseObject("{ \"set\": { \"field\": \"country\", \"value\": null } }"));
        });
        assertEquals(0, r.view.getModel().getEntryRowCount("payrollsceneentry"));
    }
}
