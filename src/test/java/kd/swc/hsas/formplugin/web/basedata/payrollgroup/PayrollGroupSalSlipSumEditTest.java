/*
 * Covers the payroll group's salary slip summary switch and the summary group lookup that it makes
 * required. The lookup filter ties candidates to the group's country and org. It also excludes the
 * group's own id, which is 0 for a new group and 10 for stored group 10.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PayrollGroupSalSlipSumEditTest {
    @Test
    void summaryGroupNeedsCountryFollowsTheSwitchAndIsClearedWithIt() {
        // Turning the switch on makes payrollgrpmulsum required, and turning it off removes that
        // and leaves the value null.
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupSalSlipSumEdit");
        assertTrue(r.logged("notification.tip 请先维护国家/地区。"));
        assertTrue(r.logged("mustInput payrollgrpmulsum true"));
        assertTrue(r.logged("[country = 1001 and (enable = 1 and (status = C) and (org.id = 100) and (id != 0))]"));
        assertTrue(r.logged("mustInput payrollgrpmulsum false"));
        assertNull(r.view.getModel().getValue("payrollgrpmulsum"));
    }

    @Test
    void countryChangeClearsSummaryGroup() {
        // A country change clears the chosen summary group, and no required mark is touched.
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupSalSlipSumEdit", "[ { \"set\": { \"field\": \"payrollgrpmulsum\", \"value\": 10 } },"
            + " { \"set\": { \"field\": \"country\", \"value\": 1001 } } ]");
        assertNull(r.view.getModel().getValue("payrollgrpmulsum"));
        assertFalse(r.logged("mustInput"));
    }

    @Test
    void storedGroupOpensWithItsSummaryGroupAndPicksAnotherOfItsOrg() {
        com.alibaba.fastjson.JSONObject sc = ScenarioFiles.load("p04/PayrollGroupSalSlipSumEdit");
        // Stored group 10 with the switch on and summary group 11 opens with the field required.
        // No country tip appears because its country is already 1001.
        sc.put("pkId", 10);
        sc.getJSONObject("data").getJSONArray("hsas_payrollgrp").getJSONObject(0).fluentPut("issalaryslipsum", true).put("payrollgrpmulsum", 11);
        sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[{\"f7\":{\"field\":\"payrollgrpmulsum\"}}]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("mustInput payrollgrpmulsum true"));
        assertTrue(r.logged("[country = 1001 and (enable = 1 and (status = C) and (org.id = 100) and (id != 10))]"));
        assertFalse(r.logged("请先维护国家/地区。"));
        assertEquals(11L, ((kd.bos.dataentity.entity.DynamicObject) r.view.getModel().getValue("payrollgrpmulsum")).getLong("id"));
    }
}
