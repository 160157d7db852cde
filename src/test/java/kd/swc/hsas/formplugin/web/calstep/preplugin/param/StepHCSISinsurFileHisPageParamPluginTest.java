/*
 * Runs the p16 social insurance file history scenario and checks that the list is filtered to
 * iscurrentdata = false and opened with the version-list history page params.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepHCSISinsurFileHisPageParamPluginTest {
    @Test
    void opensHistoryVersionsOnly() {
        Scenario.Result r = ScenarioFiles.run("p16/StepHCSISinsurFileHisPageParamPlugin");
        assertTrue(r.logged("\"filters\":\"[iscurrentdata = false]\""));
        assertTrue(r.logged("\"params\":{\"hisPage\":\"versionlist\",\"option\":\"hisversioninfo\",\"notOpenDefaultHyperLink\":\"number\"}"));
    }
}
