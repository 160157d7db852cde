/*
 * Covers the recurring data list. The date update tips when the selection has rows that are not
 * available, and it succeeds for row 22. Abandon asks first with abandon, total and hpdi counts,
 * and row 21 ends with status D. A second test gives the user an empty data rule and expects the
 * date update to be refused.
 */
package kd.swc.hsas.formplugin.web.bizdata.recurbizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class RecurBizDataListPluginTest {
    @Test
    void datesUpdateOnlyForAvailableRowsAndAbandonAsksFirst() {
        Scenario.Result r = ScenarioFiles.run("p13/RecurBizDataListPlugin");
        // The tip asks the user to select only data whose status is available.
        assertTrue(r.logged("notification.tip 请选择数据状态为“可用”的数据。"));
        assertTrue(r.logged("notification.success 更新生/失效日期成功。"));
        // Row 22 receives the new end date.
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"enddate\":\"2024-09-30 00:00:00\",\"id\":22")));
        // 1 of the 2 selected rows can be abandoned.
        assertTrue(r.logged("\"abandonCount\":1,\"totalCount\":2,\"hpdiCount\":1,\"operate\":\"abandon\""));
        assertTrue(r.logged("operation donothing_abandon success=false ids=[21] errors=[数据状态≠可用，不可废弃。]"));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":21,") && c.contains("\"status\":\"D\"")));
    }

    @Test
    void userWithoutDataRuleCannotUpdateDates() {
        // permData maps the list's data rule to an empty array, and the one row, 21, has status C.
        // Selecting that row and running the date operation must log the data-rule message.
        String json = "{ \"list\": \"hsas_recurbizdata\", \"permData\": { \"datarule:hsas_recurbizdata\": [] }, \"data\": { \"hsas_recurbizdata\": [ { \"id\": 21, \"status\": \"C\" } ] },"
            + " \"steps\": [ { \"select\": [21] }, { \"operation\": \"donothing_updatebsedbsled\" } ] }";
        // Scenario.run takes the inline JSON in place of a named scenario.
        assertTrue(Scenario.run(json).logged("数据规则权限，请联系管理员。"));
    }
}
