/*
 * Checks which parts of the calculation mode dialog appear for the first task in the parent page's
 * cached task context. Zero counts hide their state fields. Options the task does not use hide
 * proration and tax withholding and disable the result check controls. The second test sets tax
 * options on that task to keep those controls, then turns on direct tax calculation to hide them
 * again.
 */
package kd.swc.hsas.formplugin.web.cal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class CalModeConfirmPluginTest {
    @Test
    void hidesZeroCountsAndOptionsTheFirstTaskDoesNotUse() {
        Scenario.Result r = ScenarioFiles.run("p14/CalModeConfirmPlugin");
        assertTrue(r.logged("visible partialcaledstate,caledstate false"));
        // The hidden caledstate field still holds 0.
        assertEquals("0", r.view.getModel().getValue("caledstate"));
        assertTrue(r.logged("visible prorationevent false"));
        assertTrue(r.logged("visible taxwithhold false"));
        assertTrue(r.logged("enable resultcheck,labelap2,labelap21 false"));
    }

    @Test
    void taxWithholdingStaysForTaxTasksUnlessDirectConnectionCalculatesIt() {
        Scenario.Result r = ScenarioFiles.run("p14/CalModeConfirmPlugin", sc -> {
            // The dialog reads its task from parentCache, so changing validDatas[0] changes what
            // it sees.
            JSONObject task = sc.getJSONObject("parentCache").getJSONObject("calPayRollTaskContext").getJSONArray("validDatas")
                .getJSONObject(0);
            task.put("openTaxCal", "2");
            task.put("handleProration", "1");
            // openTaxCal 2, handleProration 1 and taskType 0 together stop all three hide or
            // disable lines from being logged.
            sc.getJSONObject("params").put("taskType", "0");
        });
        // One assertFalse covers the three lines, and any one of them being logged fails the test.
        assertFalse(r.logged("visible taxwithhold false") || r.logged("visible prorationevent") || r.logged("enable resultcheck"));
        Scenario.Result direct = ScenarioFiles.run("p14/CalModeConfirmPlugin", sc -> {
            JSONObject task = sc.getJSONObject("parentCache").getJSONObject("calPayRollTaskContext").getJSONArray("validDatas")
                .getJSONObject(0);
            task.put("openTaxCal", "2");
            // trdTaxCalMethod 2, together with a taxdirect salary parameter that is enabled, hides
            // both proration and tax withholding.
            task.put("trdTaxCalMethod", "2");
            // The parameter value is itself a JSON string, which is why the quotes inside it are
            // escaped.
            sc.put("data", JSONObject.parseObject("{ \"hsbp_salaryparam\": [ { \"number\": \"taxdirect\", \"value\": \"{\\\"enable\\\": true}\" } ] }"));
        });
        assertTrue(direct.logged("visible prorationevent,taxwithhold false"));
    }
}
