/*
 * Drives the non-recurring data list through its filter, a reject and a start-date update, and
 * checks the log and the saved changes. Reject goes through the confirm dialog, which returns a
 * reason. Row 11 ends with status D and row 13 gets a new start date. A later update attempt is
 * refused with an error.
 */
package kd.swc.hsas.formplugin.web.bizdata.nonrecurbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class NonRecurBizDataListPluginTest {
    @Test
    void rejectGoesThroughConfirmAndDateUpdateNeedsUnusedRows() {
        Scenario.Result r = ScenarioFiles.run("p13/NonRecurBizDataListPlugin");
        // The identifynumber filter starts with both N011 and N012 as its defaults.
        assertTrue(r.logged("filter identifynumber default [\"N011\",\"N012\"]"));
        // the filter panel's defaults are in force, so the list takes its default order, newest first
        assertTrue(r.logged("rows [12,11]"));
        // The confirm payload counts 1 rejectable row out of 2 selected.
        assertTrue(r.logged("\"rejectCount\":1,\"totalCount\":2,\"operate\":\"reject\""));
        // The dialog returns the reason the user typed together with operate ok.
        assertTrue(r.logged("returnData {\"opreason\":\"重复提报\",\"operate\":\"ok\"}"));
        assertTrue(r.logged("operation donothing_reject success=false ids=[11] errors=[数据来源≠“前端提报”，或使用次数>0，或数据状态=废弃，不可驳回。]"));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":11,") && c.contains("\"status\":\"D\"")));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":13,") && c.contains("\"startdate\":\"2024-05-01 00:00:00\"")));
        // The date dialog opens as a modal with operate updateBsed. The security flag is passed
        // along unchanged as text.
        assertTrue(r.logged("showForm hsas_bizdataopconfirm {\"showType\":\"Modal\",\"params\":{\"swcSecurityFlag\":\"f85e1220\",\"operate\":\"updateBsed\"}}"));
        // The refusal covers selections that hold rows which are not available or have a usage
        // count above 0.
        assertTrue(r.logged("notification.error 仅支持数据状态为“可用”，且使用次数为0的数据更新生效日期。"));
    }
}
