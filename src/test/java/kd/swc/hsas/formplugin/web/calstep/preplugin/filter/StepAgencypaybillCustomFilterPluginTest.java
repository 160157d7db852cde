/*
 * Runs the p16 agency pay bill filter scenario and expects the hsas_agencypaybill list to show
 * only bills 501 and 502, those of the task's pay details, in that order.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepAgencypaybillCustomFilterPluginTest {
    @Test
    void keepsBillsOfTheTaskPayDetails() {
        Scenario.Result r = ScenarioFiles.run("p16/StepAgencypaybillCustomFilterPlugin");
        assertEquals(Arrays.asList(501L, 502L), ScenarioFile.shownIds(r.view, "hsas_agencypaybill"));
    }
}
