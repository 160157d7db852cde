/*
 * Tests the approval pay-detail list: its columns follow the template, and clicking a task link
 * opens the calculation person list for payroll task data 21.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class ApprovePayDetailListTest {
    @Test
    void columnsFollowTemplateAndTaskLinkOpensCalPersons() {
        Scenario.Result r = ScenarioFiles.run("p03/ApprovePayDetailList");
        assertTrue(r.logged("columns [amount, billno, caltask.number]"));
        assertTrue(r.logged("showForm hsas_calpersonlist"));
        assertTrue(r.logged("\"payrolltaskdataid\":21"));
    }
}
