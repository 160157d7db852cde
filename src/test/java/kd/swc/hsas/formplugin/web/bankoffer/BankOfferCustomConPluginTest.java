/*
 * Runs the custom field dialog scenario, and OK must return the chosen field's fetch path, name
 * and id 2. With fieldselect set to "1" and the first step dropped, the dialog must instead
 * preselect the field with id 1.
 */
package kd.swc.hsas.formplugin.web.bankoffer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.host.Scenario;
import kd.bos.host.ScenarioFiles;

class BankOfferCustomConPluginTest {
    @Test
    void okReturnsChosenFieldAndPreselectsGivenOne() {
        Scenario.Result r = ScenarioFiles.run("p11/BankOfferCustomConPlugin");
        assertTrue(r.logged("returnData {\"fetchpath\":\"bankcard.name\",\"name\":\"户名\",\"id\":2}"));
        Scenario.Result pre = ScenarioFiles.run("p11/BankOfferCustomConPlugin", sc -> {
            sc.getJSONObject("params").put("fieldselect", "1");
            sc.getJSONArray("steps").remove(0);
        });
        assertTrue(pre.logged("\"name\":\"账号\",\"id\":1"));
    }
}
