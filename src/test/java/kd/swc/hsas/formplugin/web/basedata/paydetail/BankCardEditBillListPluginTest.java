/*
 * Tests the bank-card change page, which embeds two lists: account modification bills filtered to
 * rows 41 and 42, and personal bank card bills.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankCardEditBillListPluginTest {
    @Test
    void tabsEmbedFilteredAccountBillsAndPersonalBills() {
        Scenario.Result r = ScenarioFiles.run("p03/BankCardEditBillListPlugin");
        assertTrue(r.logged("hsas_acctmodifybill[list]: rows [41,42]"));
        assertTrue(r.logged("hsas_perbceditbill[list]: rows [61]"));
    }

    @Test
    void withoutAccountRightOnlyPersonalTabLoads() {
        JSONObject sc = ScenarioFiles.load("p03/BankCardEditBillListPlugin");
        // Denying this one permission item on hsas_acctmodifybill hides the account tab and skips
        // loading its list, while the personal tab still loads.
        sc.put("deny", JSONObject.parseArray("[\"hsas_acctmodifybill/47150e89000000ac\"]"));
        sc.remove("steps");
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("visible paydetailedit false"));
        assertFalse(r.logged("hsas_acctmodifybill[list]"));
        assertTrue(r.logged("hsas_perbceditbill[list]: rows [61]"));
    }
}
