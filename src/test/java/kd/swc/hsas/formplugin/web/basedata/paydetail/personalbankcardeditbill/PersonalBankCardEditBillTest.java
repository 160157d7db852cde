/*
 * Checks the personal bank card edit bill form, its list and its mobile form through their stored
 * scenarios. It asserts on view status, model rows and the log lines each plugin emits.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.personalbankcardeditbill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.OperationStatus;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class PersonalBankCardEditBillTest {
    @Test
    void billShowsBeforeAndAfterReadOnly() {
        Scenario.Result r = ScenarioFiles.run("p03/PersonalBankCardEditBillPlugin");
        // Card validation fails, yet the bill still opens in VIEW. Row 0 shows the account before
        // the change, and row 1 shows the account after it with bank 92 in entryentityshow.
        assertTrue(r.logged("notification.error 银行卡校验失败"));
        assertEquals(OperationStatus.VIEW, r.view.getFormShowParameter().getStatus());
        assertEquals("6222000011112222", r.view.getModel().getValue("bankaccount", 0));
        assertEquals("6222000033334444", r.view.getModel().getValue("bankaccount", 1));
        assertEquals(92L, r.view.getModel().getEntryRowEntity("entryentityshow", 1).getLong("bank.id"));
    }

    @Test
    void listShowsNextAuditorAndOpensFlowchart() {
        Scenario.Result r = ScenarioFiles.run("p03/PersonalBankCardEditBillList");
        // The bill number and person columns are fixed. The currenthandler cell of row 61 shows
        // the next handler, and the flowchart is opened for 61.
        assertTrue(r.logged("columns [billno(fixed), person.name(fixed), person.number(fixed), billstatus, currenthandler]"));
        assertTrue(r.logged("cell currenthandler 61 王五"));
        assertTrue(r.logged("viewFlowchart 61"));
        JSONObject sc = ScenarioFiles.load("p03/PersonalBankCardEditBillList");
        // Denying the listed permission key turns the same flowchart click into the no-permission
        // message.
        sc.put("deny", JSONObject.parseArray("[\"hsas_perbceditbill/0K6+MBJ9Z+KL\"]"));
        assertTrue(Scenario.run(sc).logged("无“银行卡变更单-员工自助变更”的“查看流程图”权限，请联系管理员。"));
    }

    @Test
    void mobileBillShowsStatusRecordsBeforeLabelsAndAttachments() {
        Scenario.Result r = ScenarioFiles.run("p03/PerBankCardEditMobileBillPlugin");
        // Each approval record is logged as node:handler:result, and multi-valued purposes are
        // joined with " ; " in the name.
        assertTrue(r.logged("approvalRecord approvalrecord [\"直接上级审批:王五:驳回\"]"));
        assertTrue(r.logged("visible e,c,f false"));
        assertTrue(r.logged("visible newflex false"));
        assertTrue(r.logged("\"name\":\"工资 ; 报销\""));
        assertTrue(r.logged("attachment.bind attachment [\"new.png\"]"));
        JSONObject sc = ScenarioFiles.load("p03/PerBankCardEditMobileBillPlugin");
        // Without params the mobile bill hides its header, image and approval areas.
        sc.remove("params");
        assertTrue(Scenario.run(sc).logged("visible headerflex,imageflex,approvalflex false"));
    }
}
