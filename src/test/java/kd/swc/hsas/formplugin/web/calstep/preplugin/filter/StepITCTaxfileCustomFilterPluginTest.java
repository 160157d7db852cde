/*
 * Runs the p16 tax file filter scenario and expects the itc_taxfile list to show only record 701,
 * the tax file of the task's persons.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepITCTaxfileCustomFilterPluginTest {
    @Test
    void keepsTaxFilesOfTheTaskPersons() {
        Scenario.Result r = ScenarioFiles.run("p16/StepITCTaxfileCustomFilterPlugin");
        assertEquals(Arrays.asList(701L), ScenarioFile.shownIds(r.view, "itc_taxfile"));
    }
}
