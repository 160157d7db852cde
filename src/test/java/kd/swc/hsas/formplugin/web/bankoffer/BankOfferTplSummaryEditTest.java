package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferTplSummaryEditTest {
    @Test
    void summaryHeaderShowsTheOpenedTemplate() {
        Scenario.Result r = P11Scenarios.run("BankOfferTplSummaryEdit");
        assertEquals("建行模板", r.view.getModel().getValue("summaryname"));
        assertEquals("T02", r.view.getModel().getValue("summarynumber"));
        assertFalse(r.view.getModel().getDataChanged());
    }
}
