package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferTplListTest {
    @Test
    void fileNameVariablesShowAsBracketedNames() {
        Scenario.Result r = P11Scenarios.run("BankOfferTplList");
        assertTrue(r.logged("cell filename 1 工资_【当前日期】_【批次号】"));
        assertFalse(r.logged("cell filename 2"));
        assertFalse(r.logged("cell name"));
    }
}
