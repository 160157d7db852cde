/*
 * Runs the p16 tax deduction filter scenario and expects the hsas_taxdeduct list to keep only
 * record 1, the one in the task's tax period.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class TaxDeductCustomFilterPluginTest {
    @Test
    void keepsOnlyTheTaskTaxPeriod() {
        Scenario.Result r = ScenarioFiles.run("p16/TaxDeductCustomFilterPlugin");
        assertEquals(Arrays.asList(1L), ScenarioFile.shownIds(r.view, "hsas_taxdeduct"));
    }
}
