package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.swc.hsas.formplugin.web.P11Scenarios;

class BankOfferTxtPreviewPluginTest {
    @Test
    void knownVariablesGetSampleValuesAndBlankTextLeavesEditor() {
        assertTrue(P11Scenarios.run("BankOfferTxtPreviewPlugin").logged("text codeeditap H|2|12000.00|${未知}"));
        assertFalse(P11Scenarios.run("BankOfferTxtPreviewPlugin",
            sc -> sc.getJSONObject("params").put("textcontent", " ")).logged("codeeditap"));
    }
}
