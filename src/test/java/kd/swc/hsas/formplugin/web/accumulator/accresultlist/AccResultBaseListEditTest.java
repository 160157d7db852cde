/*
 * Runs p10/AccResultBaseListEdit and checks that the employee field opens the org query list,
 * while another lookup keeps the standard list with its status and enable filter.
 */
package kd.swc.hsas.formplugin.web.accumulator.accresultlist;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.swc.hsas.formplugin.web.accumulator.P10Scenarios;

class AccResultBaseListEditTest {
    @Test
    void employeePickListIsTheOrgQueryListOthersKeepTheirs() {
        Scenario.Result r = ScenarioFiles.run("p10/AccResultBaseListEdit");
        assertTrue(r.logged("showForm hsbs_employeorgquerlistf7"));
        assertTrue(r.logged("showForm bos_list {\"filters\":\"[status = C and (enable = 1)]\""));
    }
}
