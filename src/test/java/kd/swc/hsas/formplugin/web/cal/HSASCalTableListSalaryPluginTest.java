/*
 * Covers releasing and recovering salary slips from the calculation table list. Releasing a mixed
 * selection first asks with unpaid, paid and total counts, then starts the release in the
 * background and writes one change, for person 101. Selections with nothing to release or recover
 * get a message instead.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASCalTableListSalaryPluginTest {
    @Test
    void releaseAsksForThePartNotYetAuditedThenReleasesTheRest() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListSalaryPlugin");
        // unPayCount 1 out of totalCount 2 is the part reported before going on, with payedCount
        // 0.
        assertTrue(r.logged("showForm hsas_paysalconfirm {\"showType\":\"Modal\",\"params\":{\"unPayCount\":1,\"payedCount\":0,\"totalCount\":2"));
        assertTrue(r.logged("showForm hsas_salarysliprelease"));
        assertTrue(r.logged("notification.success 后台已开始进行发布工资条处理"));
        // Only person 101 is written, so the other selected person stays as it was.
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"id\":101") && r.changes.get(0).contains("\"salarystatus\":\"2\""));
    }

    @Test
    void nothingReleasableIsRefused() {
        // Selecting 103 alone leaves nothing to release, and no change is written.
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListSalaryPlugin",
            "[ { \"select\": [103] }, { \"operation\": \"createsalary\" } ]");
        assertTrue(r.logged("notification.error 无法进行工资条发布"));
        assertTrue(r.changes.isEmpty());
    }

    @Test
    void recoveringOneReleasedSlipGoesStraightToTheBackground() {
        // Person 102 already has a released slip, so recovery goes straight to the background and
        // writes salarystatus 4.
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListSalaryPlugin",
            "[ { \"select\": [102] }, { \"operation\": \"recoversalary\" } ]");
        assertTrue(r.logged("notification.success 后台已开始进行工资条回收处理"));
        assertTrue(r.changes.get(0).contains("\"id\":102") && r.changes.get(0).contains("\"salarystatus\":\"4\""));
    }

    @Test
    void recoveringAnUnreleasedSlipNamesTheFile() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListSalaryPlugin",
            "[ { \"select\": [101] }, { \"operation\": \"recoversalary\" } ]");
        // Person 101 has no released slip, so the message names its file number, F001.
        assertTrue(r.logged("档案编号为F001的核算记录未发布工资条，无法回收。"));
    }
}
