/*
 * Tests the quick-create button of the calculation platform. It opens the create-task dialog
 * modally with the platform flag. When the dialog closes after creating a task, the platform panel
 * is refreshed. A cancelled dialog refreshes nothing. Without the create right, an error and an
 * operation log entry are written and no form opens.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalTaskQuickCreatPluginTest {
    @Test
    void createdTaskRefreshesThePanel() {
        Scenario.Result r = ScenarioFiles.run("p16/CalTaskQuickCreatPlugin");
        assertTrue(r.logged("showForm hsas_createcalpayrolltask {\"showType\":\"Modal\",\"params\":{\"calplatformflag\":\"calplatformflag\"}}"));
        assertTrue(r.logged("hsas_calplatform: updateView"));
    }

    @Test
    void cancelledDialogOrMissingRightChangesNothing() {
        JSONObject sc = ScenarioFiles.load("p16/CalTaskQuickCreatPlugin");
        // The closeChild step closes the dialog with no data, so no updateView is logged.
        sc.put("steps", JSONArray.parseArray("[ { \"click\": \"quickcreatetask\" }, { \"closeChild\": {} } ]"));
        assertFalse(Scenario.run(sc).logged("updateView"));
        sc.put("deny", JSONArray.parseArray("[ \"hsas_calpayrolltask/2B+P=Q5GPS2Z\" ]"));
        // The deny entry put above stays on the same scenario object, and fluentPut replaces only
        // the steps.
        Scenario.Result denied = Scenario.run(sc.fluentPut("steps", JSONArray.parseArray("[ { \"click\": \"quickcreatetask\" } ]")));
        assertTrue(denied.logged("notification.error 无薪资核算任务的快速创建权限。"));
        assertTrue(denied.logged("oplog quickcreatetask 新增 新增失败。"));
        assertFalse(denied.logged("showForm"));
    }
}
