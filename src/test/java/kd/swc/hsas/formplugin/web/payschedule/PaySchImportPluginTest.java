/*
 * Checks the pay schedule import. Each row gets its org, group version, scene and period type
 * filled, and a period matches only if it has the scene's period type. A scene data rule limits
 * which scenes the rows may use.
 */
package kd.swc.hsas.formplugin.web.payschedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PaySchImportPluginTest {
    @Test
    void fillsVersionTypeOrgAndKeepsPeriodsOfSceneType() {
        Scenario.Result r = ScenarioFiles.run("p16/PaySchImportPlugin");
        // Row 2's period finds no period of the scene's type, so only one row is saved.
        assertTrue(r.logged("row 2 failed calperiod 2024年3月 matches no data"));
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"calperiod\":301,\"calperiodtype\":91,"));
        // Imported schedules are saved with generatesource 1.
        assertTrue(r.changes.get(0).contains("\"generatesource\":\"1\""));
        assertTrue(r.changes.get(0).contains("\"org\":100,\"payrollgrp\":5,\"payrollgrpv\":51,\"payrollscene\":81"));
    }

    @Test
    void sceneDataRuleLimitsImportableScenes() {
        JSONObject sc = ScenarioFiles.load("p16/PaySchImportPlugin");
        // The rule allows only scene S02, so row 1's scene S01 matches nothing and neither of the
        // 2 rows is saved.
        sc.getJSONObject("data").put("perm_datarule", JSONObject.parseArray("[ { \"entity\": \"hsas_payschedule\","
            + " \"bdprop\": \"payrollscene\", \"property\": \"number\", \"cp\": \"=\", \"value\": \"S02\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("row 1 failed payrollscene S01 matches no data"));
        assertTrue(r.logged("saved 0 of 2"));
    }
}
