package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.ScenarioFile;

class StepSetCommonFilterDefaultAsTaskOrgParamsPluginTest {
    @Test
    void defaultsOrgFilterToTaskOrg() {
        Scenario.Result r = ScenarioFile.run("StepSetCommonFilterDefaultAsTaskOrgParamsPlugin");
        assertTrue(r.logged("\"params\":{\"defaultOrgs\":[\"200\"]}"));
    }
}
