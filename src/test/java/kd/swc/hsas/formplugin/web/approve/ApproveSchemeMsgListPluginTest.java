/*
 * Runs the approval scheme message list and checks the scheme and report columns, the viewdetail
 * cell of each row, and the form opened for the source scheme.
 */
package kd.swc.hsas.formplugin.web.approve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class ApproveSchemeMsgListPluginTest {
    @Test
    void rowsShowReferringSchemesAndDetailOpensSourceScheme() {
        Scenario.Result r = ScenarioFiles.run("p11/ApproveSchemeMsgListPlugin");
        DynamicObject row = ((ListView) r.view).getRows().get(0);
        // schemename joins the referring scheme names with a full-width comma.
        assertEquals("明细，汇总", row.getString("schemename"));
        assertEquals("2", row.getString("reportname"));
        // Row 42 gets a viewdetail cell while row 41 gets none.
        assertTrue(r.logged("cell viewdetail 42 [viewdetail(hidden)]"));
        assertFalse(r.logged("cell viewdetail 41"));
        assertTrue(r.logged("showForm hsas_salaryrptdisplayschm {\"pkId\":300,\"showType\":\"MainNewTabPage\"}"));
    }

    @Test
    void noFocusedRowOpensNothing() {
        // Dropping step 0 leaves no focused row, so the detail action opens no form.
        Scenario.Result r = ScenarioFiles.run("p11/ApproveSchemeMsgListPlugin", sc -> sc.getJSONArray("steps").remove(0));
        assertFalse(r.logged("showForm"));
    }
}
