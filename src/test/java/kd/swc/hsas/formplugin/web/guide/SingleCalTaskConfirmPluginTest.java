package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class SingleCalTaskConfirmPluginTest {
    @Test
    void startingCalculationReturnsTaskPersonCountsAndRecordsTheRun() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskCalList");
        assertTrue(r.logged("hsas_singlecaltaskconfirm: returnData"));
        assertTrue(r.logged("\"taskInfo\":{11:2}"));
        assertTrue(r.logged("hsas_singlecaltaskconfirm: close"));
        assertTrue(r.changes.stream().anyMatch(c -> c.startsWith("inserted hsas_calversion")));
    }
}
