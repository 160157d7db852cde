/*
 * Builds salary-file list scenarios inline as JSON strings and runs the view-bank-card operation.
 * With employees 51 and 52 selected, it opens only current-version bank cards of those employees,
 * logs success and then cancels the operation itself. With nothing selected, the filter gets an
 * empty id list.
 */
package kd.swc.hsas.formplugin.web.bankcardoperating;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;

class BankCardOperatingPluginTest {
    @Test
    void viewBankCardOpensCardsOfSelectedEmployees() {
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_salaryfile\", \"data\": {"
            + " \"hsas_salaryfile\": [ { \"id\": 1, \"employee\": 51 }, { \"id\": 2, \"employee\": 52 } ] },"
            + " \"steps\": [ { \"select\": [1, 2] }, { \"operation\": \"donothing_viewbankcard\" } ] }");
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsbs_perbankcard\",\"filters\":\"[employee.id in [51, 52] and (iscurrentversion = 1)]\""));
        assertTrue(r.logged("oplog donothing_viewbankcard 查看银行卡成功。"));
        assertTrue(r.logged("operation donothing_viewbankcard cancelled"));
    }

    @Test
    void viewBankCardWithNothingSelectedListsNoCard() {
        Scenario.Result r = Scenario.run("{ \"list\": \"hsas_salaryfile\", \"data\": {"
            + " \"hsas_salaryfile\": [ { \"id\": 1, \"employee\": 51 } ] },"
            + " \"steps\": [ { \"operation\": \"donothing_viewbankcard\" } ] }");
        // An empty selection is not refused: the list still opens, but employee.id in [] matches
        // no card.
        assertTrue(r.logged("showForm bos_list {\"billFormId\":\"hsbs_perbankcard\",\"filters\":\"[employee.id in [] and (iscurrentversion = 1)]\""));
    }
}
