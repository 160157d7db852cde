package kd.swc.hsas.formplugin.web.basedata.paydetail.approve;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.basedata.P03Scenarios;

class ApprovePayDetailListTest {
    @Test
    void columnsFollowTemplateAndTaskLinkOpensCalPersons() {
        Scenario.Result r = P03Scenarios.run("ApprovePayDetailList");
        assertTrue(r.logged("columns [amount, billno, caltask.number]"));
        assertTrue(r.logged("showForm hsas_calpersonlist"));
        assertTrue(r.logged("\"payrolltaskdataid\":21"));
    }
}
