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
        assertTrue(r.logged("showForm hsas_calviewapprovebill {\"showType\":\"Modal\",\"params\":{\"calPersonCalTableMap\":{\"101\":\"601\",\"102\":\"602\"},"
            + "\"calPersonOnHoldSet\":\"[\\\"102\\\"]\",\"calTaskId\":\"11\",\"payrollgroupId\":41,\"orgName\":\"总部\""));
        assertTrue(r.logged("operationService hsas_calperson: createapprove success=true ids=[101, 102, 103]"));
        assertTrue(r.logged("\"title\":\"共3条核算记录，成功生成审批单3条，失败0条。\""));
        assertTrue(r.logged("\"billFormId\":\"hsas_approvebill\",\"showType\":\"MainNewTabPage\",\"params\":{\"defaultApproveBillNo\":[\"AB001\"]}"));
        assertEquals(1, r.changes.size());
        assertTrue(r.changes.get(0).contains("\"billno\":\"AB001\"") && r.changes.get(0).contains("\"lockstatus\":\"1\""));
    }

    @Test
    void noAuditedPersonRefusesAndCancellingTheDialogCreatesNothing() {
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
        assertTrue(r.logged("\"billFormId\":\"hsas_approvebill\",\"filters\":\"[id in [91]]\""));
        Scenario.Result denied = ScenarioFiles.run("p14/HSASCalTableListApproveBillPlugin", sc -> {
            sc.put("deny", JSONArray.parseArray("[ \"hsas_approvebill/47150e89000000ac\" ]"));
            sc.put("steps", JSONArray.parseArray("[ { \"select\": [102] }, { \"operation\": \"showapprovedetail\" } ]"));
        });
        assertTrue(denied.logged("notification.error 您没有“薪资审批单”的“查询”权限。"));
    }
}
