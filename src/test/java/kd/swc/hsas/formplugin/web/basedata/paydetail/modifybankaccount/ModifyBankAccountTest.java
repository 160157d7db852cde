/*
 * Runs four bank account forms through stored scenarios: the change list, the batch modify reason
 * input, the before and after comparison list, and the notice template. The first two tests check
 * the bills written for each modify way, the abandoned and replacement pay details, and the lock
 * table. The others check the returned data, model values and cell styles of the opened views.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.modifybankaccount;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

class ModifyBankAccountTest {
    @Test
    void changeListMakesDirectAndSubmittedBills() {
        Scenario.Result r = ScenarioFiles.run("p03/SWCBankAccountModifyF7ListPlugin");
        // Three pay details are handled and one is already in payment, while the second row is
        // rejected with a message to correct its card first.
        assertTrue(r.logged("共处理3条发放明细，1条已在付款流程中"));
        assertTrue(r.logged("hiddenItems operationcolumnap row 0 entryentity [\"history\"]"));
        assertTrue(r.logged("notification.error 第2行：请先更正银行卡信息。"));
        assertTrue(r.logged("returnData successfully"));
        // Way 3 gives a bill already in status C with auditor 7, whose entry links old card 81 to
        // new card 82. Way 2, checked below, stays in B.
        DynamicObject direct = Store.load("hsas_acctmodifybill", new QFilter("acctmodifyway", "=", "3")).get(0);
        assertEquals("C", direct.getString("billstatus"));
        assertEquals(7L, direct.getLong("auditor.id"));
        DynamicObject entry = direct.getDynamicObjectCollection("entryentity").get(0);
        assertEquals(81L, entry.getLong("perbankcard.id"));
        assertEquals(82L, entry.getLong("modifyperbankcard.id"));
        // The original pay detail is marked abandoned, and the replacement named by
        // modifypaydetail carries agent bank 92.
        assertTrue(Store.find("hsas_paydetail", 3000000001L).getBoolean("abandonedstatus"));
        assertEquals(92L, Store.find("hsas_paydetail", entry.getLong("modifypaydetail.id")).getLong("agentpaybank.id"));
        assertEquals("B", Store.load("hsas_acctmodifybill", new QFilter("acctmodifyway", "=", "2")).get(0).getString("billstatus"));
        // An empty hsas_paydetaillock table means each lock taken while processing was released.
        assertTrue(Store.rows("hsas_paydetaillock").isEmpty());
    }

    @Test
    void lockedPayDetailIsLeftOutAndReported() {
        com.alibaba.fastjson.JSONObject sc = ScenarioFiles.load("p03/SWCBankAccountModifyF7ListPlugin");
        // A lock on pay detail 3000000002 held under another lockid makes that detail invalid. The
        // returned counts are 2 in all and 1 invalid, the foreign lock stays, and one bill is
        // made.
        sc.getJSONObject("data").put("hsas_paydetaillock", com.alibaba.fastjson.JSON.parseArray(
            "[ { \"paydetail\": 3000000002, \"lockid\": \"other\", \"operate\": \"donothing_bankoffer\" } ]"));
        sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"operation\": \"makesure\" }, { \"confirm\": \"Yes\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("returnData {\"allSize\":2,\"invalidSize\":1}"));
        assertEquals(1, Store.rows("hsas_paydetaillock").size());
        assertEquals(1, Store.rows("hsas_acctmodifybill").size());
    }

    @Test
    void batchInputNeedsOneValueThenReturnsIt() {
        Scenario.Result r = ScenarioFiles.run("p03/SWCBatchInputModifyReasonListPlugin");
        // A confirm with nothing filled is refused first; the later return carries reason 12,
        // auditor 100, way 2 and status B.
        assertTrue(r.logged("notification.tip 请至少填写一项。"));
        assertTrue(r.logged("returnData {\"acctmodifyreason\":12,\"auditor\":100,\"acctmodifyway\":\"2\",\"status\":\"B\"}"));
    }

    @Test
    void compareShowsBeforeAndAfterRowsWithChangedRowGreen() {
        Scenario.Result r = ScenarioFiles.run("p03/SWCCompareBankAccountInfoListPlugin");
        // Row 0 holds the account before the change and row 1 the account after it. Only row 1's
        // bankaccount cell gets the colour, and no logged line mentions row 0.
        assertEquals(2, r.view.getModel().getEntryRowCount("entryentity"));
        assertEquals("变更后", r.view.getModel().getValue("modifytime", 1));
        assertEquals("6222000033334444", r.view.getModel().getValue("bankaccount", 1));
        assertTrue(r.logged("setCellStyle entryentity {\"row\":1,\"field\":\"bankaccount\",\"fc\":\"#26B175\"}"));
        assertFalse(r.logged("\"row\":0"));
    }

    @Test
    void noticeTemplateStartsWithPresetMessageTemplate() {
        Scenario.Result r = ScenarioFiles.run("p03/SWCSetBankAccountNoticeTmplEdit");
        // A new notice template opens with message template 501 already set.
        assertEquals(501L, r.view.getModel().getDataEntity().getLong("msgtpl.id"));
    }
}
