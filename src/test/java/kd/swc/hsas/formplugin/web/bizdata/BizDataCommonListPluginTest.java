/*
 * Covers the business data list: the item filter, the usage detail picker, the payroll group
 * update, and the helper that turns usage count options into a filter.
 */
package kd.swc.hsas.formplugin.web.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Host;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.mvc.list.ListView;

class BizDataCommonListPluginTest {
    @Test
    void usageDetailPickerAndPayrollGroupUpdate() {
        Scenario.Result r = ScenarioFiles.run("p13/BizDataCommonListPlugin");
        assertTrue(r.logged("filterF7 bizitem.name [createorg.id in [100], classification != 1]"));
        // The usage picker lists relations of data 21 with its buttons hidden. The update is
        // refused for ineligible rows and succeeds for 22, whose change sets payrollgroup 81.
        assertTrue(r.logged("showForm bos_listf7 {\"billFormId\":\"hsas_calbizdatarel\",\"filters\":\"[bizdataid = 21]\""));
        assertTrue(r.logged("hsas_calbizdatarel[list]: rows [91]"));
        assertTrue(r.logged("hsas_calbizdatarel[list]: visible btnok,btcancel false"));
        assertTrue(r.logged("notification.tip 仅支持数据状态为“可用”，且使用次数为0的数据更新薪资核算组。"));
        assertTrue(r.logged("notification.success 更新薪资核算组成功。"));
        assertTrue(r.logged("operation donothing_grpupdate success=true ids=[22]"));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"id\":22,") && c.contains("\"payrollgroup\":81")));
    }

    @Test
    void usageCountOptionBecomesUsageConditions() {
        // ",1,3" yields two usage count conditions joined by or, and the unknown option 9 yields 1
        // = 1.
        kd.bos.orm.query.QFilter f = new kd.swc.hsas.business.bizdata.BizDataHelper().buildUsageCountOptionFilter(",1,3");
        assertEquals("usagecount = 0 or (usagecount > 1)", f.toString());
        assertEquals("1 = 1", new kd.swc.hsas.business.bizdata.BizDataHelper().buildUsageCountOptionFilter("9").toString());
    }
}
