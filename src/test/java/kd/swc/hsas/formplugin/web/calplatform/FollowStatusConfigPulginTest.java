/*
 * Tests the dialog that sets which calculation states are followed for a payroll group and scene.
 * The right tree lists the chosen states, and a counter label shows the position. OK writes one
 * config row, inserting a new row with number G01S01 or updating an existing row.
 */
package kd.swc.hsas.formplugin.web.calplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class FollowStatusConfigPulginTest {
    @Test
    void savesChosenStatesForGroupAndScene() {
        Scenario.Result r = ScenarioFiles.run("p16/FollowStatusConfigPulgin");
        // The right tree starts with states calstatus-1 and calstatus-3.
        assertTrue(r.logged("tree.addNode righttree all[calstatus[calstatus-1, calstatus-3]]"));
        // The counter label shows position 1 of 2.
        assertTrue(r.logged("text labelap121 (1/2)"));
        // Saving writes exactly one change, and its taxopenfollstatus holds only calstatus-3.
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"number\":\"G01S01\""));
        assertTrue(r.changes.get(0).contains("\"taxopenfollstatus\":\"[\\\"calstatus-3\\\"]\""));
    }

    @Test
    void existingConfigIsLoadedAndUpdated() {
        JSONObject sc = ScenarioFiles.load("p16/FollowStatusConfigPulgin");
        // A config row already exists for group 5 and scene 81. It is loaded into the tree and
        // updated in place rather than inserted.
        sc.getJSONObject("data").put("hsas_calplatformcfg", JSONArray.parseArray("[ { \"id\": 1, \"payrollgroup\": 5,"
            + " \"payrollscene\": 81, \"taxopenfollstatus\": \"[\\\"calstatus-5\\\"]\" } ]"));
        sc.put("steps", JSONArray.parseArray("[ { \"click\": \"btnok\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("tree.addNode righttree all[calstatus[calstatus-5]]"));
        assertTrue(r.changes.get(0).startsWith("updated hsas_calplatformcfg"));
        assertTrue(r.changes.get(0).contains("\"taxopenfollstatus\":\"[\\\"calstatus-5\\\"]\""));
    }
}
