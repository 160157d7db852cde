/*
 * Runs the p16 HPDI business data filter scenario and expects the hpdi_bizdatabill list to show
 * records 1 and 2, those overlapping the task period, in that order.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepHPDIBizDataCustomFilterPluginTest {
    @Test
    void keepsRecordsOverlappingTaskPeriod() {
        Scenario.Result r = ScenarioFiles.run("p16/StepHPDIBizDataCustomFilterPlugin");
        assertEquals(Arrays.asList(1L, 2L), ScenarioFile.shownIds(r.view, "hpdi_bizdatabill"));
    }
}
