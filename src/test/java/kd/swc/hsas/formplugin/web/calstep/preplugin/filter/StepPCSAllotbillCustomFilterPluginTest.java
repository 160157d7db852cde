/*
 * Runs the p16 allocation bill filter scenario and expects the pcs_allotbill list to show bills
 * 801 and 802, those of the task's allocation details, in that order.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepPCSAllotbillCustomFilterPluginTest {
    @Test
    void keepsBillsOfTheTaskAllotDetails() {
        Scenario.Result r = ScenarioFiles.run("p16/StepPCSAllotbillCustomFilterPlugin");
        assertEquals(Arrays.asList(801L, 802L), ScenarioFile.shownIds(r.view, "pcs_allotbill"));
    }
}
