/*
 * Opens the release page from the task list and checks counts, released records and the success
 * notice.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class SalarySlipReleaseEditTest {
    @Test
    void confirmedReleasePageReleasesTheReachedRecords() {
        Scenario.Result r = GuideScenarios.run("SalarySlipReleaseEdit");
        // One unpaid and two paid records reach the page.
        assertTrue(r.logged("showForm hsas_salarysliprelease {\"showType\":\"Modal\",\"params\":{\"unPayCount\":1,\"payedCount\":2"));
        // All 1 + 2 = 3 records change to status 2.
        assertEquals(3, r.changes.stream().filter(c -> c.contains("\"salarystatus\":\"2\"")).count());
        assertTrue(r.logged("notification.success 后台已开始进行发布工资条处理"));
    }
}
