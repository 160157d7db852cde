/*
 * Checks the mark-reason dialog. With three persons passed in, it must show their count, return
 * the selection, its count, an approve flag and the reason, and then close. A blank reason must
 * give an error and return nothing.
 */
package kd.swc.hsas.formplugin.web.salarydetailresult.mark;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class SalaryDetailResultMarkEditPluginTest {
    @Test
    void returnsTheTrimmedReasonAndTheSelection() {
        Scenario.Result r = Scenario.run(ScenarioFiles.load("p15/SalaryDetailResultMarkEditPlugin"));
        assertTrue(r.logged("text calpersonnum 3"));
        // selectListCount must equal the length of selectList, 3 here, the same count the
        // calpersonnum text shows.
        assertTrue(r.logged("returnData {\"selectList\":[101,102,103],\"selectListCount\":3,\"isApproveShow\":\"1\",\"markReason\":\"待核对\"}"));
        assertTrue(r.logged("hsas_salarydtmarkedit: close"));
    }

    @Test
    void refusesABlankReason() {
        // Three spaces count as no reason: saving must log the 请输入标记原因 (enter a mark reason) error
        // and no returnData entry.
        Scenario.Result r = ScenarioFiles.run("p15/SalaryDetailResultMarkEditPlugin", "[ { \"set\": { \"field\": \"markreason\", \"value\": \"   \" } },"
            + " { \"operation\": \"donothing_save\" } ]");
        assertTrue(r.logged("notification.error 请输入标记原因。"));
        assertFalse(r.logged("returnData"));
    }
}
