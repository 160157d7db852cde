/*
 * Covers the payroll account configuration pages: the confirm dialog, the list's audit, enable and
 * disable operations, the edit form's save and audit, the rule grid and the summary card. The list
 * and edit tests check log lines and then read records directly from Store. In those runs,
 * auditing record 2 replaces the enabled record 1 by setting its enable to "0". REPLACE holds the
 * replacement question that both the list audit and the edit audit must ask.
 */
package kd.swc.hsas.formplugin.web.basedata.accountconfig;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;
import kd.bos.host.Store;

class PaySalaryAccountConfigTest {
    private static final String REPLACE = "A公司（中国）：下存在可用数据，是否替换？";

    @Test
    void confirmDialogReturnsAnswerWithCallerIds() {
        Scenario.Result r = ScenarioFiles.run("p03/EditListConfirmPlugin");
        assertTrue(r.logged("visible radiofield false"));
        // The returned data carries the caller's id 7 and num 2 alongside the answer, and the
        // radio field was hidden for this call.
        assertTrue(r.logged("returnData {\"id\":7,\"isIgnore\":\"1\",\"isOk\":true,\"num\":2}"));
    }

    @Test
    void listAuditReplacesEnabledConfigAfterConfirm() {
        Scenario.Result r = ScenarioFiles.run("p03/PaySalaryAccountConfigList");
        assertTrue(r.logged(REPLACE));
        assertTrue(r.logged("operation audit success=true ids=[2]"));
        // After the confirmed audit, record 2 has status C and the old record 1 is no longer
        // enabled.
        assertEquals("C", Store.find("hsas_payaccountcfg", 2L).getString("status"));
        assertEquals("0", Store.find("hsas_payaccountcfg", 1L).getString("enable"));
    }

    @Test
    void listRefusesBatchAuditAndSkipsIllegalState() {
        Scenario.Result batch = ScenarioFiles.run("p03/PaySalaryAccountConfigList",
            "[ { \"select\": [1, 2] }, { \"operation\": \"audit\" } ]");
        // An audit with two records selected is refused before any confirm is shown.
        assertTrue(batch.logged("notification.error 无法批量审核，请重新选择数据。"));
        assertTrue(batch.logged("operation audit cancelled"));
        // Record 1 is already audited: enable is not its next step, so no replacement is asked.
        Scenario.Result enable = ScenarioFiles.run("p03/PaySalaryAccountConfigList",
            "[ { \"select\": [1] }, { \"operation\": \"enable\" } ]");
        assertFalse(enable.logged("showForm hsas_editauditconfirm"));
    }

    @Test
    void listDisableOfAvailableConfigsAsksOnceForAll() {
        Scenario.Result r = ScenarioFiles.run("p03/PaySalaryAccountConfigList",
            "[ { \"select\": [1, 2] }, { \"operation\": \"disable\" } ]");
        // Disabling both records asks one combined question rather than one per record. The dialog
        // opens with the radio field shown and a count of 2.
        assertTrue(r.logged("所选数据中存在可用数据。若禁用成功，A公司(中国)下将没有配置可被使用，确定继续？"));
        assertTrue(r.logged("\"isRadioField\":true"));
        assertTrue(r.logged("\"num\":2"));
    }

    @Test
    void editSavesAfterOtherItemWarningAndAuditReplacesOldConfig() {
        Scenario.Result r = ScenarioFiles.run("p03/PaySalaryAccountConfigPlugin");
        assertTrue(r.logged("confirm call_back_check_data 默认规则设置中未对“其他”实发项目进行设置"));
        assertTrue(r.logged("operation save success=true ids=[2]"));
        assertTrue(r.logged(REPLACE));
        assertTrue(r.changes.stream().anyMatch(c -> c.contains("\"empscope\":\"工号 67 1001\"")));
        assertEquals("0", Store.find("hsas_payaccountcfg", 1L).getString("enable"));
    }

    @Test
    void editWithoutRulesOrCountryStopsWithTip() {
        // Built inline with no data, so saving finds no pay rules and adding an entry finds no
        // country. Each step stops with a tip, and no save succeeds.
        Scenario.Result r = Scenario.run("{ \"form\": \"hsas_payaccountcfg\", \"steps\": [ { \"operation\": \"save\" },"
            + " { \"operation\": \"newentry\" } ] }");
        assertTrue(r.logged("notification.tip 请设置发放规则。"));
        assertTrue(r.logged("notification.tip 请先维护国家/地区。"));
        assertFalse(r.logged("operation save success"));
    }

    @Test
    void ruleGridAddsProportionalRowAndFillsPickedPaySubject() {
        Scenario.Result r = ScenarioFiles.run("p03/PaySalaryAccountConfigBasePlugin");
        // The pay subject lookup is limited to enabled subjects with status C for org 100 and
        // country 1.
        assertTrue(r.logged("\"filters\":\"[enable = 1, status = C, createorg.id = 100, country = 1]\""));
        // The row added at index 1 is proportional: its amount cell is disabled, its payment way
        // is "0" and its scale is 100.
        assertTrue(r.logged("enable oppayamount row 1 false"));
        assertEquals(2, r.view.getModel().getEntryRowCount("opentryentity"));
        assertEquals("0", r.view.getModel().getValue("oppaymentway", 1));
        // compareTo is used because BigDecimal.equals also compares scale, so 100 and 100.00 would
        // not be equal.
        assertEquals(0, new BigDecimal(100).compareTo((BigDecimal) r.view.getModel().getValue("oppayscale", 1)));
        // Picking a subject on row 0 stores "1" in oppaysubject and the picked subject's id 32 in
        // oppaysubjectdata.
        assertEquals("1", r.view.getModel().getValue("oppaysubject", 0));
        assertEquals(32L, r.view.getModel().getEntryRowEntity("opentryentity", 0).getLong("oppaysubjectdata.id"));
    }

    @Test
    void summaryCardCopiesNameNumberAndTime() {
        Scenario.Result r = ScenarioFiles.run("p03/PaySalaryAccountConfigSummaryEdit");
        assertEquals("新配置", r.view.getModel().getValue("summaryname"));
        assertEquals("CFG02", r.view.getModel().getValue("summarynumber"));
        assertFalse(r.view.getModel().getDataChanged());
    }
}
