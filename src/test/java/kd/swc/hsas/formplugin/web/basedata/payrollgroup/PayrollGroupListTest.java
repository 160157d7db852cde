/*
 * Checks that the payroll group list hides export when opened with its params, showing rows 10 and
 * 11. With the params removed, the list leaves the button alone.
 */
package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PayrollGroupListTest {
    @Test
    void versionListHidesExportAndCurrentListKeepsIt() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupList");
        assertTrue(r.logged("hsas_payrollgrp[list]: visible btnexport false"));
        assertTrue(r.logged("rows [10,11]"));
        r = ScenarioFiles.run("p04/PayrollGroupList", sc -> sc.remove("params"));
        assertFalse(r.logged("btnexport"));
    }
}
