/*
 * Checks the business item property value dialog. It builds one typed input control per property
 * in itemPropList and, on confirm, returns the entered values keyed by those controls. Each key
 * joins the item number and property number with _@_.
 */
package kd.swc.hsas.formplugin.web.formula;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BizItemPropValuePluginTest {
    @Test
    void oneTypedFieldPerPropertyIsReturnedOnConfirm() {
        Scenario.Result r = ScenarioFiles.run("p12/BizItemPropValuePlugin");
        // The decimal field keeps scale 2, the text field has maxLength 50, and the date field has
        // no extra settings; none of them allows null.
        assertTrue(r.logged("\"field\":{\"key\":\"bs_0001_@_bsp_01\",\"type\":\"DecimalField\",\"enableNull\":false,\"scale\":2"));
        assertTrue(r.logged("\"field\":{\"key\":\"bs_0001_@_bsp_02\",\"type\":\"TextField\",\"enableNull\":false,\"maxLength\":50}"));
        assertTrue(r.logged("\"field\":{\"key\":\"bs_0001_@_bsp_03\",\"type\":\"DateField\",\"enableNull\":false}"));
        // The date value is returned as a full date-time string, and the dialog closes after
        // returning.
        assertTrue(r.logged("returnData {\"bs_0001_@_bsp_03\":\"2025-03-01 00:00:00\",\"bs_0001_@_bsp_01\":5,\"bs_0001_@_bsp_02\":\"加班\"}"));
        assertTrue(r.logged("hsas_bsitempropvalue: close"));
    }

    @Test
    void withoutPropertiesTheDialogReturnsNothingAndCloseOnlyCloses() {
        // Removing itemPropList and replacing the steps with a single confirm click builds no
        // custom controls and returns an empty object.
        Scenario.Result r = ScenarioFiles.run("p12/BizItemPropValuePlugin", sc -> {
            sc.getJSONObject("params").remove("itemPropList");
            sc.put("steps", com.alibaba.fastjson.JSON.parseArray("[ { \"click\": \"confirm\" } ]"));
        });
        assertFalse(r.logged("customControls"));
        assertTrue(r.logged("returnData {}"));
        // Clicking close only closes the dialog, with no returnData.
        Scenario.Result closed = ScenarioFiles.run("p12/BizItemPropValuePlugin", ("[ { \"click\": \"close\" } ]"));
        assertFalse(closed.logged("returnData"));
        assertTrue(closed.logged("hsas_bsitempropvalue: close"));
    }
}
