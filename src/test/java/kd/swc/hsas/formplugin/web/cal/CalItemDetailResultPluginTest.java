/*
 * Opens the item detail result page for one calculated person and checks what it loads and where
 * its links lead. The main test reads the model: the status label, rounded totals, messages and
 * per-table results. It then follows the drill-downs to accumulation results and recurring data.
 * The other tests click the difference link, point the page at a missing person, deny two
 * permissions, and make the person prorated on a task that has no payroll group.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalItemDetailResultPluginTest {
    @Test
    void showsRoundedTotalsResultsMessagesAndDrillsDown() {
        Scenario.Result r = ScenarioFiles.run("p14/CalItemDetailResultPlugin");
        IDataModel m = r.view.getModel();
        assertTrue(r.logged("text calstatuslabel 已审核"));
        // assertEquals on BigDecimal also compares scale, so 8000.450 would not match. netsalary
        // is checked as a string.
        assertEquals(new BigDecimal("8000.45"), m.getValue("totalsalary"));
        assertEquals("7500.51", m.getValue("netsalary"));
        DynamicObjectCollection messages = m.getEntryEntity("calmessageentry");
        // Each message row refers to its message through the calmessage.id field.
        assertEquals(64L, messages.get(0).getLong("calmessage.id"));
        assertEquals("8000.46", m.getEntryEntity("hsas_caltableentry").get(0).getString("stresult"));
        // The accumulation result keeps two decimals, while the other-entry result 21.8 has one.
        assertEquals("96000.00", m.getEntryEntity("hsas_calaccentry").get(0).getString("accresult"));
        assertEquals("21.8", m.getEntryEntity("hsas_calohterentry").get(0).getString("result"));
        assertTrue(r.logged("showForm hsas_accresult {\"pkId\":71,\"showType\":\"MainNewTabPage\",\"params\":{\"pageType\":\"modify\"}}"));
        // The recurring data list opens for item 801 and is limited to record 1001.
        assertTrue(r.logged("\"billFormId\":\"hsas_recurbizdata\",\"showType\":\"MainNewTabPage\",\"params\":{\"bizItemId\":801,\"filterIdList\":[1001]}"));
    }

    @Test
    void diffValueLinkOpensTheRetroDifferenceOfTheRow() {
        // Removing steps leaves the page freshly opened, so the test can click on it directly.
        Scenario.Result r = ScenarioFiles.run("p14/CalItemDetailResultPlugin", sc -> sc.remove("steps"));
        ((EntryGrid) r.view.getControl("hsas_caltableentry")).hyperLinkClick("diffvalue", 1);
        // The first child page's custom params must include that row's salary item, 502.
        assertTrue(r.view.getChildren().get(0).getFormShowParameter().getCustomParams().toString()
            .contains("salaryItemId=502"));
        // The click happens after run returns, so this check reads the host log, which the click
        // writes to.
        assertTrue(String.join("\n", kd.bos.host.Host.log()).contains("showForm hsas_retrodiffdetail {\"showType\":\"Modal\",\"params\":"
            + "{\"fileNumber\":\"F001\",\"name\":\"张三\",\"salaryItemId\":502,\"calPersonId\":101,\"salaryFileId\":201,\"calTaskId\":11}}"));
    }

    @Test
    void missingPersonClosesWithErrorOnTheParent() {
        Scenario.Result r = ScenarioFiles.run("p14/CalItemDetailResultPlugin", sc -> {
            // pkId 999 matches no person, and parent gives the page a caller on which the error
            // can appear.
            sc.getJSONObject("params").put("pkId", "999");
            sc.put("parent", "hsas_calpersonlist");
            sc.remove("steps");
        });
        assertTrue(r.logged("notification.error 数据已不存在。"));
        // After showing the error, the page closes.
        assertTrue(r.logged("hsas_caltabledetailresult: close"));
    }

    @Test
    void permissionsTrimTheOperationColumns() {
        Scenario.Result r = ScenarioFiles.run("p14/CalItemDetailResultPlugin", sc -> {
            // Each deny entry names a form and a permission item. Both forms the page links to are
            // denied here.
            sc.put("deny", JSONArray.parseArray("[ \"hsas_accresult/47150e89000000ac\", \"hsas_recurbizdata/47150e89000000ac\" ]"));
            sc.remove("steps");
        });
        // The accumulation operation column is hidden completely.
        assertTrue(r.logged("visible accoperation false"));
        // The business data column only hides the viewbizdata item on row 0.
        assertTrue(r.logged("hideOperateItems bizdataoperation row 0 hsas_calbsentry [\"viewbizdata\"]"));
    }

    @Test
    void proratedPersonOfATaskWithoutPayGroupStillShowsResults() {
        Scenario.Result r = ScenarioFiles.run("p14/CalItemDetailResultPlugin", sc -> {
            // The task loses payrollgroupv and the person is marked prorated. Seeing the same
            // stresult as in the main test shows the results still load.
            sc.getJSONObject("data").getJSONArray("hsas_calpayrolltask").getJSONObject(0).remove("payrollgroupv");
            sc.getJSONObject("data").getJSONArray("hsas_calperson").getJSONObject(0).put("isproration", true);
            sc.remove("steps");
        });
        assertEquals("8000.46", r.view.getModel().getEntryEntity("hsas_caltableentry").get(0).getString("stresult"));
    }
}
