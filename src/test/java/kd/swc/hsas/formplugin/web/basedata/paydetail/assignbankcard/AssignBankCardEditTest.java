/*
 * Tests the dialog that assigns bank cards to pay details. Cards are checked first, the card
 * lookup is filtered by employee, and confirming saves cards on assignable details and returns
 * counts. A second run denies the right and shows that closing asks for confirmation first.
 */
package kd.swc.hsas.formplugin.web.basedata.paydetail.assignbankcard;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class AssignBankCardEditTest {
    @Test
    void cardsAreCheckedThenSavedOnAssignableDetails() {
        Scenario.Result r = ScenarioFiles.run("p03/AssignBankCardEdit");
        // The check step reports two rows with two failures before any card is picked.
        assertTrue(r.logged("共2条数据，校验失败2条。"));
        // The card lookup offers only current, undeleted cards belonging to employee 301.
        assertTrue(r.logged("\"filters\":\"[isdelete = 0 and (employee.id = 301) and (iscurrentversion = 1)]\""));
        assertTrue(r.logged("returnData {\"successNum\":1,\"failNum\":1}"));
        // Detail 1 gets card 81 and detail 2 keeps no card, matching one success and one failure.
        assertEquals(81L, Store.find("hsas_paydetail", 1L).getLong("perbankcard.id"));
        assertEquals(0L, Store.find("hsas_paydetail", 2L).getLong("perbankcard.id"));
    }

    @Test
    void withoutRightNothingSavesAndCloseAsksFirst() {
        JSONObject sc = ScenarioFiles.load("p03/AssignBankCardEdit");
        // Without the right, OK saves nothing. Closing is cancelled until the confirm is answered
        // yes, and no data is returned.
        sc.put("deny", JSONObject.parseArray("[\"hsas_paydetail/2GIBYCJDRF+T\"]"));
        sc.put("steps", JSONObject.parseArray("[ { \"click\": \"btnok\" }, { \"close\": true }, { \"confirm\": \"Yes\" } ]"));
        Scenario.Result r = Scenario.run(sc);
        assertTrue(r.logged("您没有“发放明细”的“补充银行卡”权限。"));
        assertTrue(r.logged("close.cancelled"));
        assertTrue(r.logged("confirm close 直接退出将不处理需手工指定银行卡的发放明细。是否继续？"));
        assertTrue(r.logged("hsas_assignbankcard: close"));
        assertFalse(r.logged("returnData"));
    }
}
