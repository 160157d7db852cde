/*
 * Runs salary slip recall and publish from the task list, checking recall counts and statuses, and
 * publishing stopped without an encryption setting.
 */
package kd.swc.hsas.formplugin.web.guide;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class CalPayrollTaskSalarySlipListTest {
    @Test
    void recallCountsReleasedRecordsAndRecallsThemOnConfirm() {
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskSalarySlipList");
        // Of 3 records, 2 are in the calculation table and may be recalled, and 1 may not.
        assertTrue(r.logged("showForm hsas_recoverconfirm {\"showType\":\"Modal\",\"params\":{\"totalNum\":3,\"calTableNum\":2,\"enable\":2,\"disenable\":1}}"));
        // Only the 2 recallable records change to status 4.
        assertEquals(2, r.changes.stream().filter(c -> c.contains("\"salarystatus\":\"4\"")).count());
        assertTrue(r.logged("notification.success 后台已开始进行工资条回收处理"));
    }

    @Test
    void publishingWithoutEncryptionSettingStopsEveryTask() {
        // The recall button becomes publish and the recall confirm step is dropped.
        Scenario.Result r = GuideScenarios.run("CalPayrollTaskSalarySlipList", "\"recoversalary\"", "\"createsalary\"",
            ",\n             { \"view\": \"hsas_recoverconfirm\", \"operation\": \"donothing_recover\" }", "");
        assertTrue(r.logged("showForm bos_operationresult"));
        assertTrue(r.logged("T001：发布工资条失败，请先在"));
        // No record changes when publishing stops.
        assertTrue(r.changes.isEmpty());
    }
}
