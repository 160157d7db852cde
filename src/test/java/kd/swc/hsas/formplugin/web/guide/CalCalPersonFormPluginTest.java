/*
 * Starts a calculation from the task list and checks two early stops: a person whose salary file
 * lacks a certificate number, and a user denied the calculation right.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalCalPersonFormPluginTest {
    @Test
    void personWithoutCertificateStopsTheCalculation() {
        // Blanking the certificate number makes salary file F032 fail the check.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList", "\"certnumber\": \"110102\"", "\"certnumber\": \"\"");
        assertTrue(r.logged("notification.error 薪资档案F032未维护证件号码，无法计算。"));
        assertTrue(r.logged("hsas_singlecaltaskconfirm: operation startcal cancelled"));
        // No calculation record may be inserted once the check fails.
        assertFalse(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calrecord")));
    }

    @Test
    void deniedCalculationRightStopsBeforeAnyCheck() {
        // A deny entry is put before the list, and replacing STARTCAL with nothing removes the
        // startcal step.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList", "\"list\":",
            "\"deny\": [\"hsas_calperson/4730fc9f000025ae\"], \"list\":", CalPayrollTaskCalListTest.STARTCAL, "");
        assertTrue(r.logged("您没有“核算名单”的“计算”权限。"));
    }
}
