/*
 * Runs the p16 person page scenario and checks that the person list opens on hsas_calperson with
 * task data id 11, an empty data number, org 100 as a string, and the task's name and start date.
 */
package kd.swc.hsas.formplugin.web.calstep.preplugin.param;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class StepCalpersonPageParamPluginTest {
    @Test
    void passesTaskInformationToPersonList() {
        Scenario.Result r = ScenarioFiles.run("p16/StepCalpersonPageParamPlugin");
        assertTrue(r.logged("showForm hsas_calpersonlist {\"billFormId\":\"hsas_calperson\""));
        assertTrue(r.logged("\"payrolltaskdataid\":11,\"payrolltaskdatanumber\":\"\",\"org\":\"100\",\"name\":\"三月工资核算任务-总部\",\"startdate\":\"2024-03-01\""));
    }
}
