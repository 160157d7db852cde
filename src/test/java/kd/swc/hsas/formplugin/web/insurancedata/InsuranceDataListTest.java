/*
 * Runs the p13 InsuranceDataList scenario and checks the insurance data list. It checks that item
 * columns are filled from stored values, that the withhold date changes only for data whose use
 * status is unused, and that the import entry opens in a new tab.
 */
package kd.swc.hsas.formplugin.web.insurancedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class InsuranceDataListTest {
    @Test
    void itemColumnsAreFilledAndWithholdDateChangesOnlyUnusedData() {
        Scenario.Result r = ScenarioFiles.run("p13/InsuranceDataList");
        // Picks the row with id 1001 from the latest list view. get() throws if that row is
        // absent, which fails the test.
        DynamicObject row = ((ListView) Host.latest("hsas_insurancedata")).getRows().stream().filter(d -> d.getLong("id") == 1001L).findFirst().get();
        // Uses compareTo rather than equals, because BigDecimal equals also compares scale, so 190
        // and 190.00 would differ.
        assertEquals(0, new BigDecimal("190").compareTo(row.getBigDecimal("901")));
        assertTrue(r.logged("notification.error 仅支持对使用状态为“未使用”的社保数据修改扣缴年月。"));
        assertTrue(r.logged("returnData {\"payrollgroup\":\"81\",\"withholdtype\":\"1\",\"withholddate\":\"2024-03\"}"));
        assertTrue(r.logged("operation changgewithholddateop success=false ids=[1001] errors=[仅支持对使用状态为“未使用”的社保数据修改扣缴年月。]"));
        // The first saved change keeps usestatus 0 and stores the returned month 2024-03 as the
        // first day of that month at midnight.
        assertTrue(r.changes.get(0).contains("\"id\":1001,\"payrollgroup\":81,\"usestatus\":\"0\",\"withholddate\":\"2024-03-01 00:00:00\",\"withholdtype\":\"1\""));
        // A second scenario file shows row 2001 with item columns 911 and 912 filled alongside its
        // dates and use status.
        assertTrue(ScenarioFiles.run("p13/InsuranceDataList-withhold").shown("hsas_insurancedata[list]: row 2001 {\"withholddate\":\"2025-05-01 00:00:00\","
            + "\"perioddate\":\"2025-02-01 00:00:00\",\"usestatus\":\"0\",\"911\":\"86.4\",\"912\":\"4320\"}"));
        assertTrue(r.logged("showForm hsas_sidataimp {\"showType\":\"MainNewTabPage\",\"params\":{\"permissionItemId\":\"4730fc9f000003ae\"}}"));
    }
}
