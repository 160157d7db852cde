/*
 * Checks the pay schedule edit form's message configuration link. It opens the config dialog with
 * the tracker ids and status, and resets reminder entries when trackers change. It refuses drafts
 * without trackers, shows view text to users without the edit right, and replaces reminder entries
 * with the rows the dialog returns.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.form.FormView;

class PayScheduleEditTest {
    @Test
    void opensMessageConfigAndResetsRemindersOnTrackerChange() {
        Scenario.Result r = ScenarioFiles.run("p16/PayScheduleEdit");
        assertTrue(r.logged("text labelconfig 配置"));
        assertTrue(r.logged("showForm hsas_payschmsgcfg"));
        assertTrue(r.logged("\"trackerids\":[7,8],\"status\":\"A\""));
        // A tracker change writes the reset reminder with isenable false and push count 1.
        assertTrue(r.changes.get(0).contains("\"isenable\":false,\"msgpushnum\":1"));
    }

    @Test
    void draftWithoutTrackersIsRefusedAndViewerSeesReadOnlyStatus() {
        JSONObject sc = ScenarioFiles.load("p16/PayScheduleEdit");
        // Removes the tracker from the first schedule and replaces the steps with a single click
        // on the config link.
        sc.getJSONObject("data").getJSONArray("hsas_payschedule").getJSONObject(0).remove("tracker");
        sc.remove("steps");
        sc.put("steps", JSONObject.parseArray("[ { \"click\": \"labelconfig\" } ]"));
        assertTrue(Scenario.run(sc).logged("notification.error 请先填写需要通知的“协作人”。"));
        // With this permission denied, the label reads view and the dialog still opens, while
        // status stays C and the model is not marked changed.
        sc.put("deny", JSONObject.parseArray("[ \"hsas_payschedule/4715a0df000000ac\" ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("text labelconfig 查看"));
        assertTrue(r.logged("showForm hsas_payschmsgcfg"));
        assertEquals("C", r.view.getModel().getValue("status"));
        assertFalse(r.view.getModel().getDataChanged());
    }

    @Test
    void configuredRowsReplaceReminderEntries() {
        Scenario.Result r = ScenarioFiles.run("p16/PayScheduleEdit", "[ { \"click\": \"labelconfig\" } ]");
        // Builds the rows the dialog returns under the entry_data key. Returning them and then
        // closing the dialog lets the parent's close handling apply them.
        DynamicObjectCollection rows = new DynamicObjectCollection();
        DynamicObject row = rows.addNew();
        row.set("isenable", Boolean.TRUE);
        row.set("receiver", "org");
        row.set("msgpushnum", 3);
        Map<String, Object> returned = new HashMap<>();
        returned.put("entry_data", rows);
        FormView dialog = r.view.getChildren().get(0);
        dialog.returnDataToParent(returned);
        dialog.close();
        DynamicObjectCollection entries = r.view.getModel().getEntryEntity("entryentity");
        // Existing entries are replaced, not appended, leaving one entry with the returned
        // receiver and push count 3.
        assertEquals(1, entries.size());
        assertEquals("org", entries.get(0).getString("receiver"));
        assertEquals(3, entries.get(0).getInt("msgpushnum"));
    }
}
