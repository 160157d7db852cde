/*
 * Runs the payroll group edit form through saving, retro date settings and country changes, then
 * reads hsas_payrollgrp rows from Store to see what was saved. Variants append or replace steps in
 * the stored scenario. The third test treats the default scenario's last step as the dialog answer
 * and swaps it for a close that returns No.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class PayrollGroupEditTest {
    @Test
    void saveWithoutScenesAsksOnceThenSavesOnYes() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupEdit");
        // Scenes need a country first, and their filter allows the country's scenes or those with
        // areatype 1. A period count outside 1 to 36 is refused. The confirm dialog then leads to
        // one saved row with preperiodcount 3.
        assertTrue(r.logged("notification.tip 请先维护“国家/地区”。"));
        assertTrue(r.logged("filters\":\"[country.id = 1001 or (areatype = 1)]"));
        assertTrue(r.logged("notification.tip 前序期间个数只能是1-36。"));
        assertTrue(r.logged("showForm hsbp_confirmdlg"));
        assertEquals(1, Store.rows("hsas_payrollgrp").size());
        assertEquals(3, Store.rows("hsas_payrollgrp").get(0).getInt("preperiodcount"));
    }

    @Test
    void retroDateMethodOneSavesWithTheHiddenPeriodCountEmpty() {
        // With retro date method 1, preperiodcount is saved as null. The retro date, retrocfg 66
        // and scenes 31 and 32 are kept in that order.
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupEdit-retrodate");
        assertTrue(r.logged("notification.tip 前序期间个数只能是1-36。"));
        assertTrue(r.logged("operation save success=true"));
        DynamicObject saved = Store.rows("hsas_payrollgrp").get(0);
        assertEquals("1", saved.getString("retrodatemethod"));
        assertEquals("2025-06-30", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("retrodate")));
        assertEquals(66L, saved.getLong("retrocfg"));
        assertEquals(null, saved.get("preperiodcount"));
        assertEquals(java.util.Arrays.asList(31L, 32L), saved.getDynamicObjectCollection("payrollsceneentry").stream()
            .map(e -> e.getLong("payrollscene.id")).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    void closingTheDialogWithoutYesLeavesNothingSavedAndRetroOffClearsRetroFields() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupEdit", sc -> {
            // Ending with a No close saves nothing. Turning retro off then clears retrodatemethod
            // and drops the required mark on preperiodcount.
            sc.getJSONArray("steps").remove(sc.getJSONArray("steps").size() - 1);
            sc.getJSONArray("steps").add(com.alibaba.fastjson.JSON.parseObject("{ \"closeChild\": { \"returnData\": \"No\" } }"));
            sc.getJSONArray("steps").add(com.alibaba.fastjson.JSON.parseObject("{ \"set\": { \"field\": \"isenableretro\", \"value\": false } }"));
        });
        assertTrue(Store.rows("hsas_payrollgrp").isEmpty());
        assertEquals(null, r.view.getModel().getValue("retrodatemethod"));
        assertTrue(r.logged("mustInput preperiodcount false"));
    }

    @Test
    void countryChangeBlanksCountryLookups() {
        // Setting the country after retrocfg 61 blanks retrocfg and opens no form.
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupEdit", "[ { \"set\": { \"field\": \"retrocfg\", \"value\": 61 } },"
            + " { \"set\": { \"field\": \"country\", \"value\": 1001 } } ]");
        assertEquals(null, r.view.getModel().getValue("retrocfg"));
        assertFalse(r.logged("showForm"));
    }
}
