/*
 * Runs the summary edit scenario. The header fields must copy the opened template's name and
 * number without marking the model's data as changed.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferTplSummaryEditTest {
    @Test
    void summaryHeaderShowsTheOpenedTemplate() {
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferTplSummaryEdit");
        assertEquals("建行模板", r.view.getModel().getValue("summaryname"));
        assertEquals("T02", r.view.getModel().getValue("summarynumber"));
        assertFalse(r.view.getModel().getDataChanged());
    }
}
