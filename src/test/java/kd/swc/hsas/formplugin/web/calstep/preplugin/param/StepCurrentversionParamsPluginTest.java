/*
 * Runs the p16 current version scenario and checks that the salary file list opens in bos_list
 * filtered to iscurrentversion = 1.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepCurrentversionParamsPluginTest {
    @Test
    void listsOnlyCurrentVersions() {
        Scenario.Result r = ScenarioFiles.run("p16/StepCurrentversionParamsPlugin");
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_salaryfile\",\"filters\":\"[iscurrentversion = 1]\""));
    }
}
