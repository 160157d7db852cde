/*
 * Covers creating and viewing approval bills from the calculation table list. Create opens a
 * dialog with the person-to-table map and the held persons, then runs createapprove. It reports
 * failures per person and a summary, and opens the created bills. The saved changes show the new
 * bill and the updated person. A refusals scenario checks that the saved bill number is the one
 * passed on. Other tests cover selecting no audited person, cancelling the dialog and a denied
 * permission.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class HSASCalTableListApproveBillPluginTest {
    @Test
    void createApproveOffersAuditedPersonsThenShowsResultAndCreatedBills() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin");
        // Persons 101 and 102 map to tables 601 and 602. Person 102 is also held, passed as a JSON
        // string inside the params.
        assertTrue(r.logged("showForm hsas_calviewapprovebill {\"showType\":\"Modal\",\"params\":{\"calPersonCalTableMap\":{\"101\":\"601\",\"102\":\"602\"},"
            + "\"calPersonOnHoldSet\":\"[\\\"102\\\"]\",\"calTaskId\":\"11\",\"payrollgroupId\":41,\"orgName\":\"总部\""));
        // Two persons fail, one because of its hold status and one because of its calculation
        // status.
        assertTrue(r.logged("operationService hsas_calperson: createapprove success=false ids=[101] errors=[李四：停缓发状态为“停”，审批单模板不含暂缓发放的核算记录。, 王五：核算状态不为“审批不通过”或“已审核”。]"));
        // 3 records give 1 bill and 2 failures, which matches the two errors above.
        assertTrue(r.logged("\"title\":\"共3条核算记录，成功生成审批单1条，失败2条。\""));
        assertTrue(r.logged("\"billFormId\":\"hsas_approvebill\",\"showType\":\"MainNewTabPage\",\"params\":{\"defaultApproveBillNo\":[\"APPROVEBILL-"));
        // The bill entry ties person 101 to table 601 and carries lockstatus 1.
        assertTrue(r.changes.get(0).startsWith("inserted hsas_approvebill") && r.changes.get(0).contains("\"calpersonid\":101,\"caltableid\":601")
            && r.changes.get(0).contains("\"lockstatus\":\"1\""));
        // The whole person row must match this text, including calstatus 15 and calresultid 601.
        assertTrue(r.changes.contains("updated hsas_calperson {\"calmainid\":0,\"calresultid\":601,\"calstatus\":\"15\",\"caltask\":11,\"entryentity\":[],\"id\":101,\"name\":\"张三\",\"onholdstatus\":\"0\",\"salaryfile\":201}"));

        Scenario.Result refusals = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin_Refusals");
        String bill = refusals.changes.get(0);
        // indexOf of the billno key plus its 10 characters gives the start of the value, which
        // ends where billstatus begins.
        String billNo = bill.substring(bill.indexOf("\"billno\":\"") + 10, bill.indexOf("\",\"billstatus\""));
        assertTrue(bill.startsWith("inserted hsas_approvebill") && bill.contains("\"calentryentity\":[{\"calpersonid\":2101,"));
        // The number cut out of the saved bill must be the one the bill list opens with, so the
        // test never has to know it in advance.
        assertTrue(refusals.logged("\"defaultApproveBillNo\":[\"" + billNo + "\"]"));
        // 5 records give 1 bill and 4 failures.
        assertTrue(refusals.logged("\"title\":\"共5条核算记录，成功生成审批单1条，失败4条。\""));
    }

    @Test
    void noAuditedPersonRefusesAndCancellingTheDialogCreatesNothing() {
        // The steps string replaces the scenario's steps. Selecting only 103 gets the refusal, and
        // no dialog opens.
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin",
            "[ { \"select\": [103] }, { \"operation\": \"createapprove\" } ]");
        assertTrue(r.logged("notification.error 只可对核算状态为“审批不通过”或“已审核”"));
        assertFalse(r.logged("showForm hsas_calviewapprovebill"));
        Scenario.Result c = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin",
            "[ { \"select\": [101] }, { \"operation\": \"createapprove\" }, { \"closeChild\": {} } ]");
        assertFalse(c.logged("createapprove success"));
    }

    @Test
    void showApproveDetailListsBillsOfThePersonsWhenPermitted() {
        Scenario.Result r = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin",
            "[ { \"select\": [102] }, { \"operation\": \"showapprovedetail\" } ]");
        // The approval bill of person 102 resolves to id 91.
        assertTrue(r.logged("\"billFormId\":\"hsas_approvebill\",\"filters\":\"[id in [91]]\""));
        Scenario.Result denied = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin", sc -> {
            // Denying the approve bill's permission item turns the same action into an error.
            sc.put("deny", JSONArray.parseArray("[ \"hsas_approvebill/47150e89000000ac\" ]"));
            sc.put("steps", JSONArray.parseArray("[ { \"select\": [102] }, { \"operation\": \"showapprovedetail\" } ]"));
        });
        assertTrue(denied.logged("notification.error 您没有“薪资审批单”的“查询”权限。"));
    }
}
