package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepCurrentversionParamsPluginTest {
    @Test
    void listsOnlyCurrentVersions() {
        Scenario.Result r = ScenarioFile.run("StepCurrentversionParamsPlugin");
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_salaryfile\",\"filters\":\"[iscurrentversion = 1]\""));
    }
}
