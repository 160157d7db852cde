/*
 * Runs the p16 common filter scenario and checks that the default org filter is the task's org,
 * passed as the string 200 inside a list.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepSetCommonFilterDefaultAsTaskOrgParamsPluginTest {
    @Test
    void defaultsOrgFilterToTaskOrg() {
        Scenario.Result r = ScenarioFiles.run("p16/StepSetCommonFilterDefaultAsTaskOrgParamsPlugin");
        assertTrue(r.logged("\"params\":{\"defaultOrgs\":[\"200\"]}"));
    }
}
