/*
 * Opens the agency pay summary bill and checks its header: a QR code of the bill number, the org
 * and creator texts, and the summary name after the scripted save.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AgencyPaySummaryBillPluginTest {
    @Test
    void headerFollowsBillAndItsSave() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPaySummaryBillPlugin");
        assertTrue(r.logged("qrcode qrcodeap DF-01"));
        assertTrue(r.logged("text summaryorg 华东公司"));
        assertTrue(r.logged("text summarycreator 张三"));
        assertEquals("一月代发(改)", r.view.getModel().getValue("summaryname"));
        // After the save the model reports no unsaved changes.
        assertFalse(r.view.getModel().getDataChanged());
    }

    @Test
    void missingOrgAndCreatorShowDash() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPaySummaryBillPlugin", sc -> {
            // Bill 22, opened with no steps, has no org or creator, so both header texts fall back
            // to a dash.
            sc.put("pkId", 22);
            sc.remove("steps");
        });
        assertTrue(r.logged("text summaryorg -"));
        assertTrue(r.logged("text summarycreator -"));
    }
}
