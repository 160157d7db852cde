/*
 * Runs the template list scenario. Only row 1's file name cell may be rewritten, with its
 * variables shown as bracketed names, and row 2 and the name column get no cell update.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferTplListTest {
    @Test
    void fileNameVariablesShowAsBracketedNames() {
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferTplList");
        assertTrue(r.logged("cell filename 1 工资_【当前日期】_【批次号】"));
        assertFalse(r.logged("cell filename 2"));
        assertFalse(r.logged("cell name"));
    }
}
