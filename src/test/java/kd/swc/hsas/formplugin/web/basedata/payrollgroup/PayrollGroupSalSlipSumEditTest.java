package kd.swc.hsas.formplugin.web.basedata.payrollgroup;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PayrollGroupSalSlipSumEditTest {
    @Test
    void summaryGroupNeedsCountryFollowsTheSwitchAndIsClearedWithIt() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupSalSlipSumEdit");
        assertTrue(r.logged("notification.tip 请先维护国家/地区。"));
        assertTrue(r.logged("mustInput payrollgrpmulsum true"));
        assertTrue(r.logged("[country = 1001 and (enable = 1 and (status = C) and (org.id = 100) and (id != 0))]"));
        assertTrue(r.logged("mustInput payrollgrpmulsum false"));
        assertNull(r.view.getModel().getValue("payrollgrpmulsum"));
    }

    @Test
    void countryChangeClearsSummaryGroup() {
        Scenario.Result r = ScenarioFiles.run("p04/PayrollGroupSalSlipSumEdit", "[ { \"set\": { \"field\": \"payrollgrpmulsum\", \"value\": 10 } },"
            + " { \"set\": { \"field\": \"country\", \"value\": 1001 } } ]");
        assertNull(r.view.getModel().getValue("payrollgrpmulsum"));
        assertFalse(r.logged("mustInput"));
    }
}
