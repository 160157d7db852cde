/*
 * Checks the payroll group's cost adaption lookup. The lookup is filled with the latest enabled
 * mapping for the org and country, cleared when the country changes, and hidden when the cost
 * setting is off.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PayrollGroupCostAdaptionEditTest {
    @Test
    void latestMappingIsLoadedAndCountryChangeClearsIt() {
        // An empty step list shows only the opening state: the cost area is visible and mapping 72
        // and org 100 are loaded without marking the model changed.
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupCostAdaptionEdit", "[]");
        assertTrue(r.logged("visible costset true"));
        assertEquals(72L, r.view.getModel().getDataEntity().getLong("costadaption.id"));
        assertEquals(100L, r.view.getModel().getDataEntity().getLong("hrorg.id"));
        assertFalse(r.view.getModel().getDataChanged());

        r = ScenarioFiles.run("p04/PayrollGroupCostAdaptionEdit");
        // The mapping is queried for country 1001 and again for 1002. After the switch
        // costadaption is null and the page cache holds 1002.
        assertTrue(r.logged("[enable = 1 and (status = C) and (org.id = 100) and (country.id = 1001)]"));
        assertTrue(r.logged("[enable = 1 and (status = C) and (org.id = 100) and (country.id = 1002)]"));
        assertNull(r.view.getModel().getValue("costadaption"));
        assertEquals("1002", r.view.getPageCache().get("country"));
    }

    @Test
    void costOffHidesTheArea() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupCostAdaptionEdit", sc -> {
            // Without the bos_customparam data and without steps, the cost area is hidden and no
            // mapping is set.
            sc.getJSONObject("data").remove("bos_customparam");
            sc.remove("steps");
        });
        assertTrue(r.logged("visible costset false"));
        assertNull(r.view.getModel().getValue("costadaption"));
    }
}
