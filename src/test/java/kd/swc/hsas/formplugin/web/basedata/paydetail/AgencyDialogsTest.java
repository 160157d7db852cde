/*
 * Tests the small dialogs around agency payment bills: the split confirmation, the create-result
 * dialog, the currency split confirmation, the entry-limit notice and the pay-subject reselect
 * form. Each runs a scenario, some after loading and editing its JSON, and checks returned data,
 * visible controls or model values.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AgencyDialogsTest {
    @Test
    void confirmRestoresSavedChoicesAndSavesNewOnes() {
        Scenario.Result r = ScenarioFiles.run("p03/AgencyConfirmPlugin");
        // Confirming returns both split choices and writes them to the user settings store.
        assertTrue(r.logged("returnData {\"result\":true,\"issplitpayrollgrp\":true,\"issplitcur\":true}"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("updated bos_usersetting")));
    }

    @Test
    void confirmHidesCurrencySplitForSkyCashSystem() {
        JSONObject sc = ScenarioFiles.load("p03/AgencyConfirmPlugin");
        // A cash integration id of 1 hides the currency split. With no steps run, the
        // payroll-group split is left false.
        sc.getJSONObject("params").put("cashInterGrationId", 1L);
        sc.remove("steps");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("visible issplitcur false"));
        assertFalse((Boolean) r.view.getModel().getValue("issplitpayrollgrp"));
    }

    @Test
    void createResultReturnsShowBillOrHidesOk() {
        assertTrue(ScenarioFiles.run("p03/AgencyCreateResultPlugin").logged("returnData {\"showBill\":true}"));
        JSONObject sc = ScenarioFiles.load("p03/AgencyCreateResultPlugin");
        // With zero successes the yes button is hidden.
        sc.getJSONObject("params").put("successCount", 0);
        assertTrue(Scenario.run(sc).logged("visible btnyes false"));
    }

    @Test
    void currencyConfirmHidesSplitAndReturnsFalse() {
        Scenario.Result r = ScenarioFiles.run("p03/AgencyCurConfirmPlugin");
        assertTrue(r.logged("visible issplitap false"));
        assertTrue(r.logged("returnData {\"issplit\":false,\"result\":true}"));
    }

    @Test
    void entryLimitShowsMessageAndReturnsResult() {
        Scenario.Result r = ScenarioFiles.run("p03/AgencyEntryLimitConfirmPlugin");
        // The message states the 5000-entry limit per bill and that the details will be split into
        // two bills.
        assertEquals("单张代发单最多5000条分录，将拆分为2张。", r.view.getModel().getValue("msg"));
        assertTrue(r.logged("returnData {\"result\":true}"));
    }

    @Test
    void paySubjectReselectFormOpensAndCloses() {
        Scenario.Result r = ScenarioFiles.run("p03/PaysubjeVReselectForm");
        // The form opens with pay subject version 32 loaded, then closes.
        assertEquals(32L, r.view.getModel().getDataEntity().getLong("paysubjectv.id"));
        assertTrue(r.logged("hsas_paysubjevreselect: close"));
    }
}
