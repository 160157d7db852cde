/*
 * Runs the p16 salary file history scenario and checks that hsas_salaryfilehislist opens in a new
 * main tab with the history list params, including hisPage versionlist and option hisversioninfo,
 * with every flag passed as a string.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepSalaryFileHisPageParamPluginTest {
    @Test
    void opensHistoryVersionList() {
        Scenario.Result r = ScenarioFiles.run("p16/StepSalaryFileHisPageParamPlugin");
        assertTrue(r.logged("showForm hsas_salaryfilehislist {\"showType\":\"MainNewTabPage\",\"params\":{\"hisinfolist\":\"hisinfolist\","
            + "\"skipFilterColumnsControl\":\"true\",\"notOpenDefaultHyperLink\":\"number\",\"isShowTitle\":\"true\","
            + "\"hisPage\":\"versionlist\",\"option\":\"hisversioninfo\"}}"));
    }
}
