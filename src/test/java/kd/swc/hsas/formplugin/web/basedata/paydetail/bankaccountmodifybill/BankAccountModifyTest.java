/*
 * Drives the bank account modify bill's desktop and mobile form plugins through stored scenarios,
 * then checks the log lines they emit and the rows left in Store. Each test either runs the
 * scenario as stored or loads it as JSON first. When loaded, it patches the data, the denied
 * permissions or the steps before calling Scenario.run. The assertions then read saved bill 41 and
 * the card and attachment records it links to. They match exact log text and fixed ids from the
 * scenario data, so a changed message or id in a plugin must be changed here too.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.bankaccountmodifybill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class BankAccountModifyTest {
    @Test
    void billAddsPickedPayDetailAndItsNewCard() {
        Scenario.Result r = ScenarioFiles.run("p03/BankAccountModifyPlugin");
        // The pay detail picker's filter leaves out id 1 and keeps only rows whose ismustbankcard
        // is true, so the list offers only row 2.
        assertTrue(r.logged("id not in [1] and (ismustbankcard = true)"));
        assertTrue(r.logged("hsas_paydetail[list]: rows [2]"));
        assertTrue(r.logged("operation save success=true ids=[41]"));
        // Bill 41 ends with two entry rows, and the picked pay detail lands at index 1 with its
        // phone and new card 83.
        DynamicObjectCollection rows = Store.find("hsas_acctmodifybill", 41L).getDynamicObjectCollection("entryentity");
        assertEquals(2, rows.size());
        assertEquals("13800000000", rows.get(1).getString("phone"));
        assertEquals(83L, rows.get(1).getLong("modifyperbankcard.id"));
    }

    @Test
    void rejectedBillCannotBeUnsubmittedAndPayDetailsNeedRight() {
        JSONObject sc = ScenarioFiles.load("p03/BankAccountModifyPlugin");
        // Setting billstatus to G on the first bill and denying the listed hsas_paydetail
        // permission key sets up the two cancellations checked below.
        sc.getJSONObject("data").getJSONArray("hsas_acctmodifybill").getJSONObject(0).put("billstatus", "G");
        sc.put("deny", JSONObject.parseArray("[\"hsas_paydetail/47150e89000000ac\"]"));
        sc.put("steps", JSONObject.parseArray("[ { \"operation\": \"unsubmit\" }, { \"operation\": \"openpaydetail\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("operation unsubmit cancelled"));
        assertTrue(r.logged("operation openpaydetail cancelled"));
    }

    @Test
    void selfModifyBillWithoutRowsOpensPayDetails() {
        JSONObject sc = ScenarioFiles.load("p03/BankAccountModifyPlugin");
        // With no entry rows there is no id to exclude, so the list shows rows 1 and 2, where the
        // first test shows only row 2.
        sc.getJSONObject("data").getJSONArray("hsas_acctmodifybill").getJSONObject(0).put("entryentity", new com.alibaba.fastjson.JSONArray());
        sc.put("steps", JSONObject.parseArray("[ { \"operation\": \"addpaydetail\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("hsas_paydetail[list]: rows [1,2]"));
    }

    @Test
    void mobileCardSavesNewCardWithAttachmentsAndLocksRow() {
        Scenario.Result r = ScenarioFiles.run("p03/BankAccountModifyMobilePlugin");
        // Row 0's card panel title is the person's name followed by the number in full-width
        // parentheses.
        assertTrue(r.logged("customProperties row 0 entryentity {\"cardentrycontentpanel\":{\"title\":\"张三（1001）\"}}"));
        assertTrue(r.logged("confirm confirmCreateBankCard"));
        assertTrue(r.logged("notification.success 保存成功"));
        // Once the new card is saved, all of row 0's card fields, including the attachment field,
        // are disabled.
        assertTrue(r.logged("enable bankcardnum,bankdeposit,username,accountrelation,cardpurpose,description,bcattachment row 0 false"));
        // The entry now points to the created card, so the card number and its one attachment are
        // looked up by that id, with the attachment keyed by pkid.
        long cardId = Store.find("hsas_acctmodifybill", 41L).getDynamicObjectCollection("entryentity").get(0)
            .getLong("modifyperbankcard.id");
        assertEquals("622200005555", Store.find("hsbs_perbankcard", cardId).getString("bankcardnum"));
        assertEquals(1, Store.load("bos_attachment", new kd.bos.orm.query.QFilter("pkid", "=", String.valueOf(cardId))).size());
    }

    @Test
    void mobileSaveToExistingCardKeepsEditedAttachments() {
        JSONObject sc = ScenarioFiles.load("p03/BankAccountModifyMobilePlugin");
        // Attachment 501 is added to the data so that step three can bind it to row 1's
        // bcattachment before saving.
        sc.getJSONObject("data").getJSONArray("bos_attachment").add(JSONObject.parseObject(
            "{ \"id\": 501, \"name\": \"new.png\", \"url\": \"/a/new.png\", \"size\": 20 }"));
        sc.put("steps", JSONObject.parseArray("[ { \"rowClick\": { \"entry\": \"entryentity\", \"row\": 1 } },"
            + " { \"set\": { \"field\": \"bankcardnum\", \"value\": \"6222000011112222\", \"row\": 1 } },"
            + " { \"set\": { \"field\": \"bcattachment\", \"value\": [501], \"row\": 1 } }, { \"click\": \"save\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("notification.success 保存成功"));
        // Row 1 belongs to existing card 81, so the edited attachment is expected under pkid 81
        // with the name new.png.
        assertEquals(1, Store.load("bos_attachment", new kd.bos.orm.query.QFilter("pkid", "=", "81")
            .and(new kd.bos.orm.query.QFilter("name", "=", "new.png"))).size());
    }

    @Test
    void mobileSaveWithoutNumberStops() {
        // The number is blanked before the row is clicked, so save stops with a tip that the bank
        // account number must be filled.
        Scenario.Result r = ScenarioFiles.run("p03/BankAccountModifyMobilePlugin",
            "[ { \"set\": { \"field\": \"bankcardnum\", \"value\": \"\", \"row\": 1 } }, { \"rowClick\": { \"entry\": \"entryentity\", \"row\": 1 } },"
            + " { \"click\": \"save\" } ]");
        assertTrue(r.logged("notification.tip 请填写银行账号"));
    }
}
