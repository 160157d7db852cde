/*
 * Runs the agency pay bill list scenario with a restricted set of permitted orgs. It checks the
 * rows, hidden toolbar items, default filters, the payroll group F7 filter and the results of the
 * scripted steps. The second test swaps in a billno hyperlink and a No answer, then reruns without
 * permOrgs so that every bill shows and the F7 filter has no org condition.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AgencyPayBillListTest {
    @Test
    void listKeepsToPermittedOrgsAndGroups() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPayBillList");
        assertTrue(r.logged("rows [21,22]"));
        assertTrue(r.logged("visible tblsubmitfi,tbldel false"));
        assertTrue(r.logged("filter org.name default null"));
        assertTrue(r.logged("filter billstatus default A"));
        assertTrue(r.logged("filterF7 payrollgrpmul.fbasedataid.name [org.id in [100]]"));
        // The scripted steps give a partial-permission error, open the pay detail list in a new
        // main tab and refresh.
        assertTrue(r.logged("notification.error 您仅有代发单的部分数据权限，无法操作。"));
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsas_paydetail\",\"showType\":\"MainNewTabPage\"}"));
        assertTrue(r.logged("operation refresh"));
    }

    @Test
    void fullGroupPermissionOpensBillAndNoAnswerOpensNothing() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPayBillList", sc -> {
            // Step 1 becomes a click on the first row's bill number, and step 3 answers No to the
            // confirmation.
            sc.getJSONArray("steps").set(1, JSONObject.parseObject("{ \"hyperlink\": { \"field\": \"billno\", \"row\": 0 } }"));
            sc.getJSONArray("steps").set(3, JSONObject.parseObject("{ \"confirm\": \"No\" }"));
        });
        assertFalse(r.logged("notification.error"));
        assertTrue(r.logged("showForm hsas_agencypaybill {\"pkId\":21"));
        assertFalse(r.logged("showForm bos_list"));
        // Without permOrgs bill 23 is listed too, and the payroll group F7 filter is empty.
        Scenario.Result all = ScenarioFiles.run("p11/AgencyPayBillList", sc -> sc.remove("permOrgs"));
        assertTrue(all.logged("rows [21,22,23]"));
        assertTrue(all.logged("filterF7 payrollgrpmul.fbasedataid.name []"));
        assertFalse(all.logged("notification.error"));
    }
}
