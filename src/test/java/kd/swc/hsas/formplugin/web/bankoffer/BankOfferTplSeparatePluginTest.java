/*
 * Runs the separator dialog twice. OK must return the separator with isOk true exactly once. When
 * step 1 is replaced by a plain close, the dialog still returns data, with only isOk false.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferTplSeparatePluginTest {
    @Test
    void okReturnsSeparatorOnceAndOtherCloseReportsNotOk() {
        Scenario.Result ok = ScenarioFiles.run("p11/BankOfferTplSeparatePlugin");
        assertTrue(ok.logged("returnData {\"separate\":\"|\",\"isOk\":true}"));
        assertEquals(1, ok.log.stream().filter(l -> l.contains("returnData")).count());
        Scenario.Result cancel = ScenarioFiles.run("p11/BankOfferTplSeparatePlugin",
            sc -> sc.getJSONArray("steps").set(1, JSONObject.parseObject("{ \"close\": true }")));
        assertTrue(cancel.logged("returnData {\"isOk\":false}"));
    }
}
