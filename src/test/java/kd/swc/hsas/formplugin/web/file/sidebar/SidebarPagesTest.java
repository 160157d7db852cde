package kd.swc.hsas.formplugin.web.file.sidebar;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.file.P09Scenarios;

class SidebarPagesTest {
    @Test
    void multiSideEmbedsHistoryAndShowsDeletedOnRequest() {
        Scenario.Result r = P09Scenarios.run("SalaryFileMultiSidePlugin");
        assertTrue(r.logged("\"filters\":\"[boid = 1 and (iscurrentversion = 0) and (datastatus != -2)]\",\"showType\":\"InContainer\""));
        assertTrue(r.logged("\"filters\":\"[boid = 1 and (iscurrentversion = 0)]\",\"showType\":\"InContainer\""));
    }

    @Test
    void dataStatusLabelShowsDiscarded() {
        assertTrue(P09Scenarios.run("MultiSideDataStatusControlPlugin").logged("\"name\":\"已废弃\",\"fc\":\"#999999\""));
    }
}
