/*
 * Opens the agency pay info panel with amount, currency and count parameters. It checks how the
 * model values are formatted and whether flexpanelap7 is shown.
 */
package kd.swc.hsas.formplugin.web.agencypay;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class AgencyPayInfoPanelPluginTest {
    @Test
    void totalAmountAndCountsAreFormatted() {
        Scenario.Result r = ScenarioFiles.run("p11/AgencyPayInfoPanelPlugin");
        IDataModel m = r.view.getModel();
        assertTrue(r.logged("visible flexpanelap7 true"));
        // The amount gets the currency sign, thousands separators and two decimals, while counts
        // get separators only.
        assertEquals("¥1,234,567.50", m.getValue("amount"));
        assertEquals("人民币", m.getValue("currency"));
        assertEquals("1,200", m.getValue("totalcount"));
        assertEquals("1", m.getValue("failurecount"));
    }

    @Test
    void integerAmountWithoutScaleAndPartialModeHidesPanel() {
        Scenario.Result whole = ScenarioFiles.run("p11/AgencyPayInfoPanelPlugin", sc -> {
            sc.getJSONObject("params").put("amount", 1200);
            sc.getJSONObject("params").remove("currencyScale");
        });
        // With no currencyScale, the integer amount 1200 is shown without decimal places.
        assertEquals("¥1,200", whole.view.getModel().getValue("amount"));
        Scenario.Result part = ScenarioFiles.run("p11/AgencyPayInfoPanelPlugin", sc -> sc.getJSONObject("params").put("isAll", false));
        // isAll false hides the panel, while the success count is still filled in and formatted.
        assertTrue(part.logged("visible flexpanelap7 false"));
        assertEquals("1,199", part.view.getModel().getValue("successcount"));
    }
}
