/*
 * Tests the form that creates a new item-group setting version from a salary file. A new version
 * opens in edit mode with status A and an empty group. The group lookup is filtered by country and
 * org, and closing refreshes the parent salary file. The second test sets the type, a group and an
 * earlier start date to see which groups survive the date change.
 */
package kd.swc.hsas.formplugin.web.basedata.itemgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ItemGroupSettingVersionPluginTest {
    @Test
    void newVersionOpensInEditAndClosingRefreshesTheParent() {
        Scenario.Result r = ScenarioFiles.run("p04/ItemGroupSettingVersionPlugin");
        assertTrue(r.logged("billStatus EDIT"));
        // Groups for country 0 or the file's country 1001 are offered, limited to org 100.
        assertTrue(r.logged("(country.id = 0 or (country.id = 1001)) and (org.id = 100)]"));
        assertTrue(r.logged("visible itemgrp false"));
        assertTrue(r.logged("hsas_salaryfile: operation refresh"));
        assertEquals("A", r.view.getModel().getValue("status"));
        assertNull(r.view.getModel().getValue("itemgrp"));
    }

    @Test
    void earlierDateDropsAGroupNotYetInEffectButKeepsOneInEffect() {
        // The steps set type 1, pick the group put in for %d, then move the start date earlier to
        // 2026-02-01.
        String steps = "[ { \"set\": { \"field\": \"type\", \"value\": \"1\" } }, { \"set\": { \"field\": \"itemgrp\", \"value\": %d } },"
            + " { \"set\": { \"field\": \"bsed\", \"value\": \"2026-02-01\" } } ]";
        // Group 52 is not yet in effect on the new date, so it is cleared, while group 51 is in
        // effect and is kept.
        Scenario.Result r = ScenarioFiles.run("p04/ItemGroupSettingVersionPlugin", String.format(steps, 52));
        assertNull(r.view.getModel().getValue("itemgrp"));
        r = ScenarioFiles.run("p04/ItemGroupSettingVersionPlugin", String.format(steps, 51));
        assertEquals(51L, r.view.getModel().getDataEntity().getLong("itemgrp.id"));
    }
}
