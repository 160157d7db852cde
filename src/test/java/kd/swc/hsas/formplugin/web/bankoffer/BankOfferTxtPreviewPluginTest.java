/*
 * The preview must fill known variables with sample values and leave an unknown variable as
 * written. Text of a single space must write nothing to the code editor.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import kd.bos.host.ScenarioFiles;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;


class BankOfferTxtPreviewPluginTest {
    @Test
    void knownVariablesGetSampleValuesAndBlankTextLeavesEditor() {
        assertTrue(ScenarioFiles.run("p11/BankOfferTxtPreviewPlugin").logged("text codeeditap H|2|12000.00|${未知}"));
        assertFalse(ScenarioFiles.run("p11/BankOfferTxtPreviewPlugin",
            sc -> sc.getJSONObject("params").put("textcontent", " ")).logged("codeeditap"));
    }
}
